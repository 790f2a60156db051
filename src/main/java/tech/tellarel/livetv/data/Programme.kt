/*
 * One schedule entry; start, end and timezone stay raw strings.
 */
package tech.tellarel.livetv.data

data class Programme(
    val id: Long,
    val title: String,
    val description: String,
    val startsAt: String,
    val endsAt: String,
    val timezone: String,
    val status: String,
)
