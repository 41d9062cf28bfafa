package de.renvivan.trumpcountdown

/** The ids of the views that the fragments look up. */
object ViewIds {
    val newsToolbar = R.id.newsToolbar
    val newsRecyclerView = R.id.newsRecyclerView
    val progressBar = R.id.progressBar
    val noConnectionImage = R.id.noConnectionImage
    val retryButton = R.id.retryButton
    val messagesToolbar = R.id.messagesToolbar
    val loginButton = R.id.loginButton
    val messagesRecyclerView = R.id.messagesRecyclerView
    val newMessageTextField = R.id.newMessageTextField
    val sendMessageButton = R.id.sendMessageButton
}
