/*
 * Stores domain events as JSON strings in a Spring Data coroutine repository, each wrapped in an
 * EventSourcing record with a fresh random UUID key and the event's s2Id. Reads decode stored
 * records with the same kotlinx serializer for eventType, so json and eventType must match what
 * was written.
 */
package s2.spring.sourcing.data.mongodb

import f2.dsl.cqrs.Event
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.springframework.data.repository.kotlin.CoroutineCrudRepository
import s2.dsl.automate.model.WithS2Id
import s2.sourcing.dsl.event.EventRepository
import s2.spring.sourcing.data.event.EventSourcing

class MongoEventRepository<EVENT, ID>(
    @PublishedApi internal val json: Json,
    private val eventRepository: SpringDataEventRepository<EVENT, ID>,
    @PublishedApi internal val eventType: KClass<EVENT>
) : EventRepository<EVENT, ID>
    where EVENT : Event, EVENT : WithS2Id<ID> {

    /**
     * Returns the records whose objId equals the given id, decoded lazily as the flow is
     * collected.
     */
    override suspend fun load(id: ID): Flow<EVENT> =
        eventRepository.findAllByObjId(id).toEvents()

    override suspend fun loadAll(): Flow<EVENT> =
        eventRepository.findAll().toEvents()

    /**
     * Returns events decoded from the records the repository saved, not the input instances.
     */
    override suspend fun persist(events: Flow<EVENT>) =
        eventRepository.saveAll(events.map {
            val serialize = json.encodeToString(eventType.serializer(), it)
            EventSourcing(UUID.randomUUID().toString(), it.s2Id(), serialize)
        }).map {
            json.decodeFromString(eventType.serializer(), it.event)
        }

    override suspend fun createTable() {

    }

    /**
     * Returns the input event itself after saving, and the saved record is discarded.
     */
    override suspend fun persist(event: EVENT): EVENT = event.also {
        val serialize = json.encodeToString(eventType.serializer(), it)
        eventRepository.save(
            EventSourcing(UUID.randomUUID().toString(), it.s2Id(), serialize)
        )
    }

    private fun Flow<EventSourcing<ID>>.toEvents() = map {
        json.decodeFromString(eventType.serializer(), it.event)
    }
}

/**
 * Spring Data derives findAllByObjId's query from its name, matching on the objId property.
 */
interface SpringDataEventRepository<EVENT, ID> : CoroutineCrudRepository<EventSourcing<ID>, String> {
    fun findAllByObjId(objId: ID): Flow<EventSourcing<ID>>
}
