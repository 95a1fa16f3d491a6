/*
 * Wraps System.currentTimeMillis so callers read wall-clock milliseconds through one injectable
 * object.
 */
package datetime

class DateTimeRepository {

    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
