/*
 * Lets a model expose its identifier through s2Id.
 */
package s2.dsl.automate.model

interface WithS2Id<ID> {
    fun s2Id(): ID
}
