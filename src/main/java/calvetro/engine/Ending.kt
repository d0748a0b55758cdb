/*
 * Enumerates four ways an attempt can end: SOLVED, DEAD_END, STUCK or GAVE_UP.
 */
package calvetro.engine

enum class Ending { SOLVED, DEAD_END, STUCK, GAVE_UP }
