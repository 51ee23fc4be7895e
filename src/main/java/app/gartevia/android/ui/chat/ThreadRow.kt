package app.gartevia.android.ui.chat

import app.gartevia.android.model.Message

/** Плоский ряд тред-списка: либо сообщение, либо разделитель дня. */
internal data class ThreadRow(val message: Message? = null, val daySeparator: String? = null)
