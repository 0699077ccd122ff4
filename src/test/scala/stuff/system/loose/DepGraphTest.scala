/*
 * Tests DepGraph using the Streams instance. It covers how nodes are shared when expressions are
 * built, both topological sorts, both component searches and DOT output. buildExprDep gives one
 * node for each distinct expression. A sort must run before inOrder is read, and assertOrdered
 * checks the order that results.
 */
package stuff.system.loose

import java.io.File
import org.junit.Assert._
import org.junit.Test
import scala.io.Source
import Streams._

class DepGraphTest {

  val a = Ident("a")
  val b = Ident("b")
  val c = Ident("c")
  val t = List(BoolType)
  def and = Node11("and", a, b)

  /**
   * Takes one more than the node count, so any extra or repeated node in inOrder is caught. Each
   * node must appear once, after all of its dependencies.
   */
  def assertOrdered(g: DepGraph): Unit = {
    val order = g.inOrder.take(g.nodes.size + 1).toList
    assertEquals(g.nodes.toSet, order.toSet)
    assertEquals(order.size, order.distinct.size)
    for ((n, k) <- order.zipWithIndex; d <- n.dependencies) assertTrue(n.e + " after " + d.e, order.indexOf(d) < k)
  }

  @Test def equalSubExpressionsShareOneNodeInEveryShape(): Unit = {
    val g = new DepGraph
    val e = Node1N("f", NodeN("g", List(and, Node1("not", a))), List(
      NodeN1("h", List(Node111("ite", a, b, and)), Node1Param("p", t, and)),
      Node11Param("q", t, a, b), Node111Param("r", t, a, b, c), NodeNParam("s", t, List(c))))
    val n = g.buildExprDep(e)
    assertSame(n, g.buildExprDep(e))
    // Thirteen distinct expressions: the root, g, h, ite, p, q, r, s, and, not a, and the leaves
    // a, b and c. The repeats of and and a reuse their nodes, and type arguments add no nodes.
    assertEquals(13, g.nodes.size)
    assertEquals(Set(a, b).map(g.getNode), g.getNode(and).dependencies)
    assertEquals(Set(and, Node1("not", a)).map(g.getNode), g.getNode(NodeN("g", List(and, Node1("not", a)))).dependencies)
    // The root depends on its head g and on its four list elements.
    assertEquals(5, n.dependencies.size)
  }

  @Test def topologicalSortsPutNodesAfterTheirDependencies(): Unit = {
    val g = new DepGraph
    g.buildExprDep(NodeN("f", List(Node1("not", and), and, c)))
    g.buildExprDep(Node11("or", c, Node1("not", and)))
    // inOrder throws until a sort has run.
    assertThrows(classOf[Exception], () => g.inOrder)
    g.iTopsort
    assertOrdered(g)
    g.rTopsort
    assertOrdered(g)
    // The sorts can run again in any order, and each must still give a valid order.
    g.iTopsort
    assertOrdered(g)
  }

  @Test def recursiveAndIterativeSccAgree(): Unit = {
    val g = new DepGraph
    // The extra edges a to and, and b to not a, close a cycle over a, b, and, and not a. Only b
    // reaches c.
    g.buildExprDep(a).addDependency(g.buildExprDep(and))
    g.buildExprDep(b).addDependency(g.buildExprDep(Node1("not", a))).addDependency(g.buildExprDep(c))
    // Both searches must return the components in this same order: the cycle, then c alone.
    val expected = List(Set(a, b, and, Node1("not", a)), Set(c))
    assertEquals(expected, g.rScc.map(_.map(_.e).toSet))
    assertEquals(expected, g.iScc.map(_.map(_.e).toSet))
  }

  @Test def toDotWritesNodesDependenciesAndOrder(): Unit = {
    val g = new DepGraph
    g.buildExprDep(Node1("not", and))
    g.rTopsort
    val file = File.createTempFile("deps", ".dot")
    g.toDot(file.getPath, withOrderEdges = true)
    val lines = Source.fromFile(file).getLines.toList
    file.delete
    val order = g.inOrder.toList
    // A label is the expression's text followed by its uid, all in quotes. Uids follow creation
    // order: 0 for the root, 1 for and, 2 and 3 for a and b.
    def q(n: g.Node) = "\"" + n.e + n.uid + "\""
    // The first node in the order is drawn as a double circle. With withOrderEdges set, each pair
    // of neighbours in the order gets a dotted edge.
    val expected = order.map(n => q(n) + (if (n == order.head) "[shape=doublecircle];" else ";")) ++ List(
      "\"Node1(not,Node11(and,a,b))0\" -> \"Node11(and,a,b)1\";",
      "\"Node11(and,a,b)1\" -> \"a2\";", "\"Node11(and,a,b)1\" -> \"b3\";") ++
      order.sliding(2).map { case List(x, y) => q(x) + " -> " + q(y) + " [style=dotted];" }
    assertEquals(List("digraph Expr{", "rankdir=TB;", "}"), lines.take(2) :+ lines.last)
    // Only the header and the closing brace have fixed places, so the body lines are compared
    // after sorting.
    assertEquals(expected.sorted, lines.slice(2, lines.size - 1).sorted)
  }
}
