/*
 * Tests the stream system builder through Streams. It covers ordering definitions by what they
 * read, cycles, rejection of a second definition of a stream, and model output. A cycle that
 * passes through a memory stream (IStreamDef or UStreamDef) is accepted and cut there. A cycle
 * made only of CStreamDef streams makes get throw CyclicDependencyException, which carries the
 * components.
 */
package stuff.system.loose

import java.io.StringWriter
import org.junit.Assert._
import org.junit.Test
import scala.collection.mutable

object Streams extends StreamSystemT
import Streams._

class StreamSystemTest {

  val i = Ident("i")
  val a = Ident("a")
  val b = Ident("b")
  val m = Ident("m")
  val u = Ident("u")

  /**
   * Declares each identifier as a boolean local.
   */
  def locals(ids: Ident*) = ids.toList.map(Loc(_, BoolType))

  @Test def getOrdersStreamsAfterWhatTheyRead(): Unit = {
    val s = new StreamSystemBuilder().add(In(i, BoolType) :: locals(b, m, a) ::: List(
      CStreamDef(b, Node11("and", a, m)), UStreamDef(m, a), CStreamDef(a, Node1("not", i)),
      ProofObjective(b))).get
    val ids = s.definitions.map(_.id)
    // The built system adds a definition for Init next to a, b and m.
    assertEquals(Set(Init, a, b, m), ids.toSet)
    // m reads a, and b reads a and m, so a comes before m and m before b, whatever order they were
    // added in.
    assertTrue(ids.indexOf(a) < ids.indexOf(m) && ids.indexOf(m) < ids.indexOf(b))
    // Locals follow the same dependency order as definitions, Init included.
    assertEquals(ids, s.locals.map(_.id))
    assertEquals(List(In(i, BoolType)), s.inputs)
    assertEquals(List(CStreamDef(a, Node1("not", i)), CStreamDef(b, Node11("and", a, m))), s.combStreams)
    assertEquals(Set(IStreamDef(Init, BoolLit.True, BoolLit.False), UStreamDef(m, a)), s.memStreams.toSet)
    assertEquals(s.definitions.filter(_.isInstanceOf[MStreamDef]), s.memStreams)
    assertTrue(s.isOrdered)
  }

  @Test def cyclesThroughMemoryStreamsAreCut(): Unit = {
    val s = new StreamSystemBuilder().add(In(i, BoolType) :: locals(a, b, m, u) ::: List(
      CStreamDef(a, Node11("or", i, m)), IStreamDef(m, BoolLit.False, a),
      CStreamDef(b, NodeN("xor", List(u, a))), UStreamDef(u, b))).get
    for (id <- List(a, b, m, u)) assertTrue(id + " in cycle", s.getIdentUsage(id).inCycle)
    assertFalse(s.getIdentUsage(Init).inCycle)
    val ids = s.definitions.map(_.id)
    // Five definitions: a, b, m, u and Init.
    assertEquals(5, ids.size)
    // m comes before a although a reads m and m reads a, so the cycle is cut at m. In the same way
    // u comes before b, which reads u.
    assertTrue(ids.indexOf(m) < ids.indexOf(a) && ids.indexOf(a) < ids.indexOf(b))
    assertTrue(ids.indexOf(u) < ids.indexOf(b))
  }

  @Test def cyclesThroughCombinationalStreamsThrow(): Unit = {
    val builder = new StreamSystemBuilder().add(locals(a, b) ::: List(
      CStreamDef(a, Node1("not", b)), CStreamDef(b, Node1("not", a))))
    val e = assertThrows(classOf[CyclicDependencyException], () => builder.get)
    // The single component holds both identifiers and both not expressions.
    assertEquals(List(Set(a, b, Node1("not", a), Node1("not", b))), e.scc.map(_.toSet))
  }

  @Test def secondStreamDefinitionThrowsAndChangesNothing(): Unit = {
    val builder = new StreamSystemBuilder().add(Loc(m, BoolType))
    builder.add(UStreamDef(m, Init))
    // Once m has a definition, both a combinational and a memory redefinition are rejected.
    assertThrows(classOf[Exception], () => builder.add(CStreamDef(m, Init)))
    assertThrows(classOf[Exception], () => builder.add(UStreamDef(m, m)))
    assertEquals(Nil, builder.combStreams)
    assertEquals(List(UStreamDef(m, Init), IStreamDef(Init, BoolLit.True, BoolLit.False)), builder.memStreams)
  }

  @Test def streamModelWritesOneValueAStep(): Unit = {
    val out = new StringWriter
    new StreamModel(3, mutable.HashMap(a -> List(Some(BoolLit.True), None, Some(BoolLit.False)))) {}.write(out)
    // The header gives the step count. true gets a leading space so it lines up with false, while
    // a missing value prints as a single dash.
    assertEquals("Stream model is 3 steps long\na :  true - false\n", out.toString)
  }
}
