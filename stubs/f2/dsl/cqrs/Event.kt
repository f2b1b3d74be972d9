// Stand-in for an outside interface.
package f2.dsl.cqrs

interface Event
