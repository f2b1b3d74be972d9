/*
 * Suspending contract for reading and writing event streams keyed by an identifier.
 */
package s2.sourcing.dsl.event

import kotlinx.coroutines.flow.Flow

interface EventRepository<EVENT, ID> {
    suspend fun load(id: ID): Flow<EVENT>
    suspend fun loadAll(): Flow<EVENT>
    suspend fun persist(events: Flow<EVENT>): Flow<EVENT>
    suspend fun persist(event: EVENT): EVENT
    suspend fun createTable()
}
