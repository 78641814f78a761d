/*
 * Supplies small helpers: a random identifier and a plain-text rendering of a throwable's stack
 * for logging.
 */
package provider

import java.util.UUID

import org.slf4j.LoggerFactory

class UtilProvider{

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Yields the 32 hexadecimal characters of a random UUID with the hyphens removed.
     */
    fun getUUID():String{
        var newUUID =  UUID.randomUUID().toString();
        newUUID = newUUID.replace("-", "");
        return newUUID;
    }

    /**
     * Writes only the throwable's own frames, one "\tat" line each, without causes.
     */
    fun printStackTraceToString(throwable:Throwable):String?{
        var sb = StringBuffer()
        try{
            sb.append(throwable.toString())
            sb.append("\n")
            val element = throwable.stackTrace
            for(frame in element){
                sb.append("\tat ")
                sb.append(frame.toString())
                sb.append("\n")
            }
        }catch (e:Exception){
            return throwable.toString()
        }
        return sb.toString()

    }



}
