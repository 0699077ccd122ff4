package stuff.example

import java.io.OutputStreamWriter
import scala.collection.mutable
import stuff.system.loose.StreamSystemT

/**
  * A stream system whose memory stream m takes the previous value of b, with a = i xor m and
  * b = not a: the cycle a, b, m is cut at m. The proof objective says m is false at the first step.
  */
object Example extends StreamSystemT {

  def main(args: Array[String]): Unit = {
    val dotFile = if (args.nonEmpty) args(0) else "target/deps.dot"
    val (i, a, b, m) = (Ident("i"), Ident("a"), Ident("b"), Ident("m"))
    val sys = new StreamSystemBuilder().add(List(
      In(i, BoolType), Loc(a, BoolType), Loc(b, BoolType), Loc(m, BoolType),
      CStreamDef(b, Node1("not", a)),
      CStreamDef(a, Node11("xor", i, m)),
      IStreamDef(m, BoolLit.False, b),
      Out(a),
      ProofObjective(Node11("implies", Init, Node1("not", m))))).get

    println("definitions in dependency order:")
    sys.definitions.foreach(d => println("  " + d))
    println("on a cycle: " + sys.locals.map(_.id).filter(sys.getIdentUsage(_).inCycle).mkString(", "))

    val g = new DepGraph
    g.buildExprDep(sys.proofObjectives.head.e)
    g.rTopsort
    g.toDot(dotFile, withOrderEdges = true)
    println("dependency graph of the proof objective written to " + dotFile)

    val out = new OutputStreamWriter(System.out)
    new StreamModel(3, mutable.HashMap(i -> List(Some(BoolLit.True), Some(BoolLit.False), None),
      m -> List(Some(BoolLit.False), Some(BoolLit.False), Some(BoolLit.True)))) {}.write(out)
    out.flush()
  }
}
