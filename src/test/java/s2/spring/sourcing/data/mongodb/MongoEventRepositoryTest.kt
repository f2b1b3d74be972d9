/*
 * Checks a Mongo-backed event repository against an in-memory Mongo server. Events are persisted
 * singly and as a flow, then read back by id and in full.
 */
package s2.spring.sourcing.data.mongodb

import com.mongodb.reactivestreams.client.MongoClients
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import f2.dsl.cqrs.Event
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.data.mongodb.core.ReactiveMongoTemplate
import org.springframework.data.mongodb.repository.support.ReactiveMongoRepositoryFactory
import s2.dsl.automate.model.WithS2Id

enum class Step(val id: String) : Event, WithS2Id<String> {
    /**
     * A1 and A2 share id "a", so loading "a" must return both but not B1.
     */
    A1("a"), B1("b"), A2("a");
    override fun s2Id() = id
}

/**
 * Repository interface for which the factory builds an implementation at runtime.
 */
interface Steps : SpringDataEventRepository<Step, String>

class MongoEventRepositoryTest {
    @Test
    fun persistsAndLoads() = runBlocking {
        // The memory backend means the test needs no external database.
        val server = MongoServer(MemoryBackend())
        val template = ReactiveMongoTemplate(MongoClients.create(server.bindAndGetConnectionString()), "test")
        val steps = ReactiveMongoRepositoryFactory(template).getRepository(Steps::class.java)
        val repository = MongoEventRepository(Json, steps, Step::class)
        assertEquals(Step.A1, repository.persist(Step.A1))
        assertEquals(listOf(Step.B1, Step.A2), repository.persist(flowOf(Step.B1, Step.A2)).toList())
        assertEquals(listOf(Step.A1, Step.A2), repository.load("a").toList())
        // Expects every event back in the order persisted, across both persist calls.
        assertEquals(listOf(Step.A1, Step.B1, Step.A2), repository.loadAll().toList())
        server.shutdown()
    }
}
