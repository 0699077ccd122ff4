package stuff.system.loose

import stuff.ast.loose._
import scala.collection.mutable._

trait StuffSystemDepGraphT extends LooseCore {

  class CyclicDependencyException(val scc: List[List[Expr]]) extends Exception

  /**
   * Dependency graph implementation for (expression) trees. */
  class DepGraph {

    /**
     * a single node in the graph. */
    abstract class Node(val e: Expr) {
      val uid: Int
      /**
       * nodes on which this node depends. */
      val dependencies = new HashSet[Node]
      /**
       * Successor in the linear node order (cf. [[inOrder]]) */
      var successor: Option[Node] = None
      /**
       * Node index. Used by [[rScc]] and [[iScc]]. */
      var index: Option[Int] = None
      /**
       * Node lowlink. Used by [[rScc]] and [[iScc]]. */
      var lowlink: Option[Int] = None
      /**
       * Node status. Used by DFS on graphs.
       * True if node is currently being visited, false if not visited or if it has already been visited. */
      var instack: Boolean = false
      /**
       * Node status. True if this node has already been put in order.
       * Only used by [[iTopsort]] and [[iScc]]. */
      var sorted: Boolean = false

      /**
       * Adds a node to the set of dependencies. */
      def addDependency(n: Node) = { dependencies += n; this }

      /**
       * Resets this node state, ie [[successor]], [[index]], [[lowlink]], [[instack]] and [[sorted]]. */
      def reset {
        // Dependencies are not cleared, so the graph survives a re-sort and only traversal state
        // is dropped.
        successor = None
        index = None
        lowlink = None
        instack = false
        sorted = false
      }
    }

    /**
     * nodes cache. */
    val cache = new HashMap[Expr, Node]

    /**
     * @return an iterator over the nodes (in no particular order). */
    def nodes = cache.valuesIterator

    /**
     * Gets the node attached to an expression. Creates it if it does not exists. */
    def getNode(e: Expr) = cache.getOrElseUpdate(e, new Node(e) {
      // the uid is the number of nodes cached before this one
      val uid = cache.size
    })

    /**
     * Gets the node attached to an expression if it exists. */
    def getNodeOpt(e: Expr) = cache.get(e)

    /**
     * Builds the dependencies of a node. */
    def buildExprDep(e: Expr): Node = {
      // The node is cached before its children are built, so a subexpression reached twice maps to
      // one shared node and is not rebuilt.
      getNodeOpt(e) match {
        case Some(n) => n
        case None => {
          val tn = getNode(e)
          e match {
            case Leaf(t) =>
            case LeafParam(ta) =>
            case Node1(f, k1) => tn.addDependency(buildExprDep(k1))
            // getNode(k1) returns the node that buildExprDep has just cached.
            case Node1Param(f, ta, k1) => buildExprDep(k1); tn.addDependency(getNode(k1))
            case Node11(f, k1, k2) => tn.addDependency(buildExprDep(k1)).addDependency(buildExprDep(k2))
            case Node11Param(f, ta, k1, k2) => tn.addDependency(buildExprDep(k1)).addDependency(buildExprDep(k2))
            case Node111(f, k1, k2, k3) => tn.addDependency(buildExprDep(k1)).addDependency(buildExprDep(k2)).addDependency(buildExprDep(k3))
            case Node111Param(f, ta, k1, k2, k3) => tn.addDependency(buildExprDep(k1)).addDependency(buildExprDep(k2)).addDependency(buildExprDep(k3))
            case NodeN(f, k1) => k1.foreach(k => tn.addDependency(buildExprDep(k)))
            case NodeNParam(f, ta, k1) => k1.foreach(k => tn.addDependency(buildExprDep(k)))
            case NodeN1(f, k1, k2) => { k1.foreach(k => tn.addDependency(buildExprDep(k))); tn.addDependency(buildExprDep(k2)) }
            case Node1N(f, k1, k2) => { tn.addDependency(buildExprDep(k1)); k2.foreach(k => tn.addDependency(buildExprDep(k))) }
          }
          tn
        }
      }
    }

    /**
     * The result of topological sorting: first element in order. */
    var root: Option[Node] = None

    /**
     * @return an iterator over the nodes in order.
     * @throws Exception if the dependency graph has not been sorted. */
    def inOrder = root match {
      case None => throw new Exception("The graph is either empty or not sorted yet.")
      case Some(_) => new Iterator[Node] {
        private var current: Option[Node] = root
        def hasNext = current.isDefined
        def next: Node = {
          if (current.isDefined) {
            val prev = current.get
            current = prev.successor
            return prev
          }
          else throw new NoSuchElementException("empty iterator")
        }
        private def getCurrent = current.get
      }
    }

    /**
     * Constructs topological order using recursive DFS. */
    def rTopsort {
      var res: Option[Node] = None
      var prev: Option[Node] = None

      def tsdfsrec(n: Node) {
        if (!n.instack) {
          n.instack = true
          n.dependencies.foreach(tsdfsrec)
          // The first node to finish has all its dependencies placed already, so it heads the
          // order; dependencies always precede their dependents.
          if (!res.isDefined) res = Some(n)
          if (prev.isDefined) {
            prev.get.successor = Some(n)
            prev = Some(n)
          } else {
            prev = Some(n)
          }
        }
      }
      // instack serves as the visited mark here and is never cleared during the walk.
      nodes.foreach(_.reset)
      nodes.foreach(tsdfsrec)
      root = res
    }

    /**
     * Constructs topological order using iterative DFS.
     *
     * Uses [[Node#instack]] to mark nodes that have been visited and
     * field [[Node#sorted]] to tell if they have been ordered. */
    def iTopsort {

      //Exception to perform the recursive step without being recursive (so to speak)
      class DfsVisit(val n: Node) extends Exception

      //results of the sort (first in order)
      var res: Node = null

      //nodes to traverse to perform the sort
      val trav = new ArrayStack[Node]

      //previous node
      var prev: Node = null

      //reset all nodes
      nodes.foreach(_.reset)

      //We start with all the nodes
      trav ++= nodes;

      while (!trav.isEmpty) {
        val curr = trav.top
        // A node can sit on trav several times, from the initial fill and from each dependent, so
        // finished copies are just discarded.
        if (curr.sorted) {
          //if this node has already been visited, skip
          trav.pop
        } else {
          //tells if we've already visited all dependencies (so we can set curr.sorted)
          var allKidsVisited = true
          if (curr.instack) {
            //curr.instack == true => we are coming back to this node after visiting dependencies
            try {
              // Throwing DfsVisit stops the foreach at the first unvisited dependency; curr stays
              // under it on trav and is examined again once that dependency is done.
              curr.dependencies.foreach(succ => {
                if (succ.instack == false) {
                  //if a dependency has not been visited
                  throw new DfsVisit(succ)
                }
              })
            } catch {
              case (i: DfsVisit) => {
                trav += i.n
                allKidsVisited = false
              }
            }
            // sorted becomes true only once no dependency remains unvisited.
            curr.sorted = allKidsVisited
          } else {
            //curr.instack == false => we have never visited this node
            curr.instack = true
            // Even with no unvisited dependency, sorted stays false here, so curr remains on top
            // and is finished on the next iteration through the instack branch.
            try {
              curr.dependencies.foreach(succ => {
                if (succ.instack == false) {
                  throw new DfsVisit(succ)
                }
              })
            } catch {
              case (i: DfsVisit) => {
                trav += i.n
              }
            }
          }

          if (curr.sorted) {
            //curr has been given a place in the order, so lets remove it from traversal
            trav.pop

            //Link the nodes
            if (prev == null) {
              prev = curr
              res = curr
            } else {
              // Nodes are linked in finishing order, so dependencies come before dependents as in
              // rTopsort.
              prev.successor = Some(curr)
              prev = curr
            }
          }
        }
      }
      root = Option(res)
    }

    /**
     * Constructs strongly connected components using a recursive version of Tarjan's algorithm.
     * @return a list (SCCs) of list (connected nodes in an SCCs) */
    def rScc = {
      //return value
      var sccs = List[List[Node]]()
      //stack
      val s = new ArrayStack[Node]
      //index counter
      var index = 0
      def visitNode(node: Node) {
        // An index of None means unvisited, which depends on the reset just before traversal.
        if (node.index == None) {
          //If the successor hasn't been visited yet, visit recursively
          node.index = Some(index)
          node.lowlink = Some(index)
          index += 1
          s += node
          node.instack = true
          node.dependencies.foreach(succ => {
            if (succ.index == None) {
              visitNode(succ)
              //Update lowlink
              node.lowlink = Some(node.lowlink.get.min(succ.lowlink.get))
            } else if (succ.instack) {
              //Update lowlink (using index to avoid the need for yet another stack)
              node.lowlink = Some(node.lowlink.get.min(succ.index.get))
            }
          })
          // Equal lowlink and index make node the root of its SCC: everything above it on s
          // belongs to that SCC.
          if (node.lowlink.get == node.index.get) {
            //If this is a root node, pop the stack and generate an SCC
            var n: Node = null
            var c = List[Node]()
            do {
              n = s.pop
              n.instack = false
              c = n :: c
            } while (n != node);
            // Tarjan emits an SCC only after every SCC it reaches, so prepending puts each SCC
            // before any SCC it depends on; within c the SCC root comes first.
            sccs = c :: sccs
          }
        }
      }
      //set indexes and dfs traversal markers to unvisited
      nodes.foreach(_.reset)
      //iterate over the nodes, visiting them if not visited previously
      nodes.foreach(visitNode)
      sccs
    }

    /**
     * Constructs strongly connected components using an iterative version of Tarjan's algorithm.
     * @return a list (SCCs) of lists (connected nodes in an SCCs) */
    def iScc = {

      class DfsVisit(val n: Node) extends Exception

      //return value
      var sccs = List[List[Node]]()
      //nodes to traverse
      val trav = new ArrayStack[Node]
      //previously visited node
      var prev: Node = null
      //currently visited node
      var curr: Node = null

      //temporary stack
      val s = new ArrayStack[Node]
      //index counter
      var index = 0
      //set indexes and dfs traversal markers to unvisited
      nodes.foreach(_.reset)
      //We start with all the nodes
      trav ++= nodes.toList;

      while (!trav.isEmpty) {
        curr = trav.top
        if (curr.sorted) {
          //if this node has already been visited, skip it
          trav.pop
        } else {
          if (curr.index == None) {
            curr.index = Some(index)
            curr.lowlink = Some(index)
            index += 1
            s += curr
            curr.instack = true
            //Cf recursive version of the algorithm for explanation about the foreach body
            try {
              curr.dependencies.foreach(succ => {
                if (succ.index == None) {
                  throw new DfsVisit(succ)
                }
                if (succ.instack) {
                  curr.lowlink = Some(curr.lowlink.get.min(succ.index.get))
                }
              })
            } catch {
              case i: DfsVisit => trav += i.n
            }
          } else {
            var allKidsVisited = true
            try {
              // A revisit re-scans the dependencies from the start, which is harmless because
              // taking the minimum again leaves lowlink unchanged.
              curr.dependencies.foreach(succ => {
                if (succ.index == None) {
                  throw new DfsVisit(succ)
                }
                if (succ.instack) {
                  // prev is the node that finished most recently, so when it equals succ this
                  // applies the recursive version's post-call update with the child's lowlink;
                  // other dependencies still on the stack contribute their index.
                  if (prev == succ) {
                    curr.lowlink = Some(curr.lowlink.get.min(prev.lowlink.get))
                  } else {
                    curr.lowlink = Some(curr.lowlink.get.min(succ.index.get))
                  }
                }
              })
            } catch {
              case i: DfsVisit => {
                trav += i.n
                allKidsVisited = false
              }
            }
            if (allKidsVisited) {
              curr.sorted = true
              trav.pop
              prev = curr
              if (curr.lowlink.get == curr.index.get) {
                var n: Node = null
                var c = List[Node]()
                do {
                  n = s.pop
                  n.instack = false
                  c = n :: c
                } while (n != curr)
                sccs = c :: sccs
              }
            }
          }
        }
      }

      sccs
    }

    /**
     * Gets the nodes in order and dump a dot file.
     * [[buildExprDep]] should have been called first.
     * @param withOrderEdges if true, draw edges linking nodes with the order provided by [[inOrder]]
     * @param nodeLabelFun an optional function that associates an extra label with a node */
    def toDot(filename: String, withOrderEdges: Boolean = false, nodeLabelFun: Option[Expr => String] = None, edgeLabelFun: Option[(Expr, Expr) => String] = None) {
      // The uid is appended so that different expressions with the same text get distinct dot ids,
      // e.g. expression "x" with uid 3 becomes "x3".
      def n2s(n: Node, e: Option[Expr => String]) = "\"%s%d\"" format ((e match {
        // The escaped backslash-n puts a line break into the dot label before the uid.
        case Some(f) => f(n.e) + "\\n"
        case _ => n.e.toString
      }), n.uid)

      import java.io._
      val out = new BufferedWriter(new FileWriter(filename))
      try {
        out.write("digraph Expr{\nrankdir=TB;\n")
        nodes.foreach(n => {
          out.write(n2s(n, nodeLabelFun) + (root match {
            // The first node in order is drawn as a double circle.
            case Some(o) => { if (o == n) "[shape=doublecircle]" else "" }
            case None => ""
          }) + ";\n")
          n.dependencies.foreach(d => out.write("%s -> %s;\n" format (n2s(n, nodeLabelFun), n2s(d, nodeLabelFun))))
        })
        if (withOrderEdges) {
          // reduceLeft returns s so that each dotted edge starts where the previous one ended; this
          // needs a sorted graph, otherwise inOrder throws.
          inOrder.reduceLeft((n, s) => {
            out.write("%s -> %s [style=dotted];\n" format (n2s(n, nodeLabelFun), n2s(s, nodeLabelFun)))
            s
          })
        }
        out.write("}\n")
      } finally out.close
    }

  }

}
