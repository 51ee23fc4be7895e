/*
 * Enumerates two phases, Reading and Book, in that declared order.
 */
package app.gartevia.android.ui.pickary

enum class ReadingPhase { Reading, Book }
