package de.renvivan.trumpcountdown

/** Receives the articles that FeedParser found. */
interface NewsCallback {
    /**
     * Called once per parse, with an empty list when nothing could be read.
     */
    fun showArticles(result: ArrayList<NewsItem>)
}
