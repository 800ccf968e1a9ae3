package xi.evrito.jndcrash.anr

import android.content.Context
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import xi.evrito.jndcrash.DebugLog

/**
 * Simple helper to manage saving and reading previous ANR stack trace.
 */
class ANRUtils(private val context: Context) {

    private val logger: DebugLog = DebugLog(context, ANR_LIB)

    /**
     * Writes [stackTrace] into storage by using openFileOutput().
     *
     * If [stackTrace] is null, this method will write a single zero byte into the file.
     */
    fun writeFile(stackTrace: String?, fileName: String) {
        // Uses the error level so messages stay visible under default log filters when debugging.
        logger.e("File write started:$fileName")
        val fos: FileOutputStream
        try {
            // MODE_PRIVATE truncates any earlier content, so each write replaces the whole file.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)
            // use closes the stream on failure as well.
            fos.use {
                stackTrace?.toByteArray()?.let {
                    fos.write(it)
                } ?: fos.write(byteArrayOf(0))
                fos.flush()
            }
            logger.e("Write stack trace to file:$fileName")
        } catch (e: FileNotFoundException) {
            // Write failures are logged and swallowed; the caller cannot tell the write failed.
            logger.e(e.message ?: "IO exception: write to file $fileName")
        } catch (e: IOException) {
            logger.e(e.message ?: "IO exception: write to file $fileName")
        }
    }

    /**
     * Reads stack trace from storage by using openFileInput().
     *
     * If its content is a single character, this method will return null.
     */
    fun readFile(fileName: String): String? {
        logger.e("File read started:$fileName")
        var data: String? = null
        try {
            val fin = context.openFileInput(fileName)
            fin.use {
                // Buffer size comes from available(), so the whole file is expected to be read in
                // one call.
                val buffer = ByteArray(fin.available())
                fin.read(buffer)
                data = String(buffer)
            }
            logger.e("Read stack trace from file:$fileName")
        } catch (e: FileNotFoundException) {
            logger.e(e.message ?: "IO exception: read from file $fileName")
        } catch (e: IOException) {
            logger.e(e.message ?: "IO exception: read from file $fileName")
        }
        // Any one-character content, not only the zero marker, reads back as null; a missing file
        // also yields null.
        return if (data?.length == 1) null else data
    }

    /**
     * Converts [Throwable] into its content as string.
     */
    fun convertStackTrace(data: Throwable): String {
        var result: String
        val elems: Array<StackTraceElement> = data.stackTrace
        // Example: a Throwable with two frames gives its toString line followed by two
        // newline-separated frames.
        result = data.toString().trimIndent()
        elems.forEach { elem -> result += "\n$elem" }
        data.cause?.let { cause ->
            result += "\n" + cause.toString().trimIndent()
            cause.stackTrace.forEach { elem -> result += "\n$elem" }
        }
        return result
    }
}
