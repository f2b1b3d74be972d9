/*
 * Holds a string id, an object id and an event as text.
 */
package s2.spring.sourcing.data.event

data class EventSourcing<ID>(val id: String, val objId: ID, val event: String)
