/*
 * Tests the combinational system builder and its model through the single instance Comb, whose
 * classes are imported for every test. Each test fills a CombSystemBuilder with add. It then reads
 * either the system returned by get or the builder itself. The tests check the order of elements,
 * the rejection of repeated declarations and definitions, that a returned system does not change
 * when the builder grows, and how a model prints.
 */
package stuff.system.loose

import java.io.StringWriter
import org.junit.Assert._
import org.junit.Test
import scala.collection.mutable

/**
 * Ident, Def, the builders and the models used below all belong to this one instance.
 */
object Comb extends CombSystemT
import Comb._

class CombSystemTest {

  val x = Ident("x")
  val y = Ident("y")
  val z = Ident("z")

  @Test def getGivesWhatWasAddedInAddOrder(): Unit = {
    val s = new CombSystemBuilder().add(List(In(x, BoolType), In(y, BoolType), Loc(z, BoolType),
      Def(z, Node11("and", x, y)), Out(y), Out(z), Constraint(x), Constraint(y),
      ProofObjective(z), ProofObjective(x), SatObjective(y), SatObjective(z))).get
    // The built system puts the Init input first, ahead of the inputs in the order they were
    // added.
    assertEquals(List(In(Init, BoolType), In(x, BoolType), In(y, BoolType)), s.inputs)
    assertEquals(List(Out(y), Out(z)), s.outputs)
    assertEquals(List(Constraint(x), Constraint(y)), s.constraints)
    assertEquals(List(ProofObjective(z), ProofObjective(x)), s.proofObjectives)
    assertEquals(List(SatObjective(y), SatObjective(z)), s.satObjectives)
    assertEquals(List(Def(z, Node11("and", x, y))), s.combs)
    assertEquals(Some(Loc(z, BoolType)), s.getDeclaration(z))
    assertEquals(Some(Def(z, Node11("and", x, y))), s.getDefinition(z))
    // x is declared as an input but never defined, so it has no definition.
    assertEquals(None, s.getDefinition(x))
  }

  @Test def secondDeclarationOrDefinitionThrowsAndChangesNothing(): Unit = {
    val b = new CombSystemBuilder().add(List(In(x, BoolType), Def(x, BoolLit.True)))
    val decl = assertThrows(classOf[Exception], () => b.add(Loc(x, BoolType)))
    assertEquals("multiple declaration for x", decl.getMessage)
    val defn = assertThrows(classOf[Exception], () => b.add(Def(x, BoolLit.False)))
    assertEquals("multiple definition for x", defn.getMessage)
    // The builder's own list puts Init after the inputs added to it. The rejected Loc left no
    // local behind.
    assertEquals(List(In(x, BoolType), In(Init, BoolType)), b.inputs)
    assertEquals(Nil, b.locals)
    assertEquals(List(Def(x, BoolLit.True)), b.combs)
    assertEquals(List(Def(x, BoolLit.True)), b.definitions)
    assertEquals(Some(Def(x, BoolLit.True)), b.getDefinition(x))
  }

  @Test def returnedSystemKeepsItsContentWhenTheBuilderGrows(): Unit = {
    val b = new CombSystemBuilder().add(In(x, BoolType))
    val s = b.get
    b.add(List(In(y, BoolType), Def(y, x), Out(x), ProofObjective(x), SatObjective(x), Constraint(x)))
    // Asking the builder about y fills its usage map. The last assertion checks that this did not
    // reach the earlier system's map.
    b.getIdentUsage(y)
    assertEquals(List(In(Init, BoolType), In(x, BoolType)), s.inputs)
    assertEquals((None, None), (s.getDeclaration(y), s.getDefinition(y)))
    assertEquals((Nil, Nil, Nil), (s.combs, s.definitions, s.outputs))
    assertEquals((Nil, Nil, Nil), (s.proofObjectives, s.satObjectives, s.constraints))
    assertFalse(s._identUsageMap.contains(y))
  }

  @Test def combModelWritesOneLineAnIdentifier(): Unit = {
    val out = new StringWriter
    new CombModel(mutable.HashMap(x -> Some(BoolLit.True), y -> None)) {}.write(out)
    // HashMap order is not fixed, so the lines are compared as a set. A missing value prints as a
    // dash.
    assertEquals(Set("x : true", "y : -"), out.toString.split("\n").toSet)
  }
}
