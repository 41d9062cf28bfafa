package de.renvivan.trumpcountdown

import java.util.Date

/** One article of the news feed. */
class NewsItem(val title: String, val link: String, val date: Date?)
