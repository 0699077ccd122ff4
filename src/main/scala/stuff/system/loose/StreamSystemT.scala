/*
 * Builds stream systems in which each local identifier is defined as a combinational stream (one
 * expression per step) or a memory stream (a next-step expression, optionally with an initial
 * one), and prints stream models step by step. Elements are added to a StreamSystemBuilder, which
 * sorts it into inherited declaration, constraint and objective lists and into its own
 * combinational and memory lists. Calling get runs topSort first. topSort builds a dependency
 * graph, marks memory streams that lie on cycles, and rebuilds the graph without their next-step
 * edges. It then reorders the locals, definitions and stream lists before an immutable
 * StreamSystem snapshot is taken.
 */
package stuff.system.loose

import stuff.ast.loose._
import java.io.Writer
import scala.collection.immutable
import scala.collection.mutable.{HashMap,HashSet}

trait StreamSystemT extends StuffSystemT
with BoolTypeNode
with BoolLitNode
with IdentNode
with InitNode
    with StuffSystemDeclarationsT
with StuffSystemConstraintsT
with StuffSystemProofObjectivesT
with StuffSystemSatObjectivesT
with StuffSystemDepGraphT
with StuffSystemIdentUsageT {

    /**
     * Binds the abstract builder, system, element and definition types of the mixed-in traits to
     * the concrete classes of this trait.
     */
    type stuffSystem = StreamSystem
    type stuffSystemBuilder = StreamSystemBuilder

    type stuffElement = StuffElement

    type definition = Definition

      class StreamSystemBuilder extends StuffSystemBuilder 
      with DeclarationsBuilder
      with ConstraintsBuilder
      with ProofObjectivesBuilder
      with SatObjectivesBuilder
      with IdentUsageBuilder
    {this: stuffSystemBuilder =>
		
		/**
		 * Filled by add in reverse order of addition, then replaced wholesale by topSort.
		 */
		private var _combStreams: List[CStreamDef] = Nil
        def combStreams = _combStreams
		
		private var _memStreams: List[MStreamDef] = Nil
        def memStreams = _memStreams
		
        // every stream system carries the Init stream: true at the first step, false afterwards
        this.add(Loc(Init,BoolType))
        // This goes through the overridden add, so Init also lands in _memStreams.
        this.add(IStreamDef(Init,BoolLit.True,BoolLit.False))

		// Hands the element to the inherited builders, then records stream definitions
        override def add(elem : stuffElement) : stuffSystemBuilder = {
            // A duplicate definition throws here, before the stream lists change.
            super.add(elem)
            elem match {
                case e : CStreamDef => _combStreams ::= e
                case e : UStreamDef => _memStreams ::= e
                case e : IStreamDef => _memStreams ::= e
                case _ => ()
            }
            this
        }
	
		
        // topSort must run before the copy so that locals, definitions and the two stream lists
        // are taken in sorted order. Those are copied as they stand, while inputs, outputs,
        // constraints and both objective lists are reversed. The three maps become fresh immutable
        // maps built from the builder's current entries.
        def get : stuffSystem =  {
            topSort
            new StreamSystem{
				val _identUsageMap: immutable.HashMap[IdentLike,UsageInfo] =
					new immutable.HashMap[IdentLike,UsageInfo] ++ StreamSystemBuilder.this._identUsageMap.iterator
				val _declarationsMap: immutable.HashMap[IdentLike,Declaration] =
					new immutable.HashMap[IdentLike,Declaration] ++ StreamSystemBuilder.this._declarationsMap.iterator
				val _definitionsMap: immutable.HashMap[IdentLike,definition] =
					new immutable.HashMap[IdentLike,definition] ++ StreamSystemBuilder.this._definitionsMap.iterator
				val combStreams = StreamSystemBuilder.this.combStreams
				val memStreams = StreamSystemBuilder.this.memStreams
				val definitions = StreamSystemBuilder.this.definitions
				val satObjectives = StreamSystemBuilder.this.satObjectives.reverse
				val proofObjectives = StreamSystemBuilder.this.proofObjectives.reverse
				val inputs = StreamSystemBuilder.this.inputs.reverse
				val locals = StreamSystemBuilder.this.locals
				val outputs = StreamSystemBuilder.this.outputs.reverse
				val constraints = StreamSystemBuilder.this.constraints.reverse
				val isOrdered = true				
			}
		}
        
		def topSort : stuffSystemBuilder = { 
			type Order = List[IdentLike]
    		type Defs = (List[Loc],List[definition],List[CStreamDef],List[MStreamDef])

			var g = genDepGraph
			var scc = g.iScc
			// Marks the identifiers lying on a cycle
			val acyclic = 
				// A component with more than one node is a cycle; each identifier in it gets
				// inCycle set, which genDepGraph reads on its next call.
				scc.map{ cc => 
					if (cc.length == 1)  {
						true 
					} else {
						cc.map {_.e match { 
								case i: IdentLike => getIdentUsage(i).inCycle = true
								case _ => ()}}
						false
					}}.foldLeft (true) {_ && _}
			val order : Order  = if (acyclic) {
				g.rTopsort
				var acc : Order = Nil
				g.inOrder.foreach{ n => 
					n.e match { 
						case i:IdentLike => acc = i :: acc
						case _ => ()
					}}
				acc.reverse
			} else { 
				// Rebuilds the graph without the next-step edges of the streams on a cycle
				g = genDepGraph
				scc = g.iScc
				val unboxed =  scc.map{ cc => cc.length == 1 }.foldLeft (true) {_ && _}
				// The exception lists the elements of each remaining multi-node component.
				if (!unboxed) { 
					throw new CyclicDependencyException(
						scc.withFilter{cc => cc.length > 1}.map{cc => cc.map{_.e}}
					)
				} else {
					g.rTopsort
					var acc : Order = Nil
					g.inOrder.foreach{ n => 
						n.e match { 
							case i:IdentLike => acc = i :: acc
							case _ => ()
						}}
					acc.reverse
				}
			}
			val toBeOrdered = new HashSet[IdentLike]()
			toBeOrdered ++ declarations.map{_.id}
			
			
			// Walks the order, splitting the locals into definitions, combinational and memory streams
			def f(order: Order,
						toBeOrdered: HashSet[IdentLike],
						locs: List[Loc] = Nil,
						defs: List[definition] = Nil,
						combs: List[CStreamDef] = Nil,
						mems: List[MStreamDef] = Nil ) : Defs= 
				order match {
					case  Nil => {
						if (!toBeOrdered.isEmpty) throw new Exception("some identifier are missing from the given order")
						(locs,defs, combs, mems)
					}
					case id:: tail =>
						getDeclaration(id) match {
							// Undeclared identifiers and inputs are passed over, so only
							// Loc-declared identifiers reach the result lists.
							case None => f(tail,toBeOrdered, locs, defs,combs,mems)
							case Some(In(_,_)) => f(tail,toBeOrdered, locs,defs,combs,mems)
							case Some(x @ Loc(id,_)) => {
								toBeOrdered.remove(id)
								// A local with no definition makes get throw
								// NoSuchElementException.
								getDefinition(id).get match {
										case y: CStreamDef =>
											f(tail, toBeOrdered,
												x :: locs, y::defs, y::combs, mems)
										case y: MStreamDef =>
											f(tail, toBeOrdered,
												x :: locs, y::defs, combs, y::mems)
							}}}}
			
			// The order is reversed and f prepends, so the lists keep the order's sequence. For
			// example, order [a,b,c] is walked as c,b,a and yields [a,b,c].
			val x = f(order.reverse,toBeOrdered)	
			_locals = x._1
			_definitions = x._2
			_combStreams = x._3
			_memStreams = x._4
			
			this
			}

        // Every input, local, output, constraint and objective gets a node. Each defined
        // identifier then depends on its defining expressions. A memory stream's dependency on
        // eNext is added only while the stream is not marked inCycle.
        private def genDepGraph : DepGraph = {
            val g = new DepGraph
            inputs.foreach{x => g.buildExprDep(x.id)}
            locals.foreach{x => g.buildExprDep(x.id)}
            outputs.foreach{x => g.buildExprDep(x.e)}
            constraints.foreach{x => g.buildExprDep(x.e)}
            proofObjectives.foreach{x => g.buildExprDep(x.e)}
            satObjectives.foreach{x => g.buildExprDep(x.e)}

            definitions.foreach{ _ match {
                // A combinational stream depends on its single expression at every step.
                case x:CStreamDef => g.buildExprDep(x.id).addDependency(g.buildExprDep(x.e))
                case x:IStreamDef => {
                    val idNode = g.buildExprDep(x.id)
                    val eInitNode = g.buildExprDep(x.eInit)
                    val eNextNode = g.buildExprDep(x.eNext)
                    // The initial expression is always kept as a dependency, even for marked
                    // streams.
                    idNode.addDependency(eInitNode)
                    if (!getIdentUsage(x.id).inCycle) {
                        idNode.addDependency(eNextNode)
                    }
                }
                case x:UStreamDef => {
                    val idNode = g.buildExprDep(x.id)
                    val eNextNode = g.buildExprDep(x.eNext)
                    if (!getIdentUsage(x.id).inCycle) {
                        idNode.addDependency(eNextNode)
                    }
                } 
            }}
            g
        }
	}


    abstract class StreamSystem extends StuffSystem 
    with Declarations 
    with Constraints 
    with ProofObjectives 
    with SatObjectives 
    with IdentUsage 
    {this: stuffSystem =>

        /**
         * Set to true by the builder's get.
         */
        val isOrdered : Boolean
        val combStreams: List[CStreamDef]
        val memStreams: List[MStreamDef]

    }

    object MStreamDef {
        /**
         * Extracts id and eNext from either memory stream kind, so one pattern covers both
         * IStreamDef and UStreamDef.
         */
        def unapply(d: MStreamDef) : Option[(IdentLike,Expr)] =
        Some((d.id,d.eNext))
    }

    case class CStreamDef(override val id:IdentLike, e:Expr) extends Definition(id)

    abstract class MStreamDef(override val id:IdentLike, val eNext:Expr) extends Definition(id)

    // Takes eInit at the first step and eNext afterwards, as the Init stream shows.
    case class IStreamDef(override val id:IdentLike, eInit:Expr, override val eNext:Expr) extends MStreamDef(id, eNext)

    // Carries only a next-step expression, with no initial expression.
    case class UStreamDef(override val id:IdentLike, override val eNext:Expr) extends MStreamDef(id, eNext)

    abstract class StreamModel(length:Int, values: HashMap[IdentLike,List[Option[LitLike]]] 
            ) extends StuffModel {
        /**
         * Writes a header with length, then one line per identifier in the hash map's iteration
         * order. Each value is preceded by a space, and an unknown value is shown as "-". For
         * example, a with [Some(1), None] prints "a :  1 -".
         */
        def write(out:Writer) : Unit = 
        {
            out.write("Stream model is %d steps long\n".format(length))
            for ( (id,vs) <- values.iterator) 
            {
                out.write(id.toString)
                out.write(" : ")
                for ( v <- vs) 
                    v match {
                        case Some(x) => out.write(" "); out.write(x.toString)
                        case None => { out.write(" -") }
                    }
                out.write("\n");
            }
        }
    }

}
