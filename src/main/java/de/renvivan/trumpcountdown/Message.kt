package de.renvivan.trumpcountdown

import java.util.Date

/** A chat message as stored in the "messages" collection; the store needs the no-arg constructor. */
class Message {
    /**
     * Every field is nullable, since a stored document may lack any of them.
     */
    var date: Date? = null
    var autor: String? = null
    var name: String? = null
    var text: String? = null
    var ID: String? = null
}
