/*
 * Records usage flags for each identifier in a UsageInfo keyed by that identifier. The builder
 * fills a mutable map and creates each record on its first lookup. The built system reads an
 * immutable map of the same shape.
 */
package stuff.system.loose

import scala.collection.immutable
import scala.collection.mutable

trait StuffSystemIdentUsageT
  extends StuffSystemT
{
  // //////////////////////////////////////////////////////////////////////

  class UsageInfo(val e: IdentLike) {
    /**
     * A new record starts with only input set; every other flag stays false until a caller changes
     * it.
     */
    var input: Boolean = true
    var const: Boolean = false
    var local: Boolean = false
    var declared: Boolean = false
    var defined: Boolean = false
    var used: Boolean = false
    var inCycle: Boolean = false
    var memory: Boolean = false
  }

  // //////////////////////////////////////////////////////////////////////

  trait IdentUsage
    extends StuffSystem {
    this: stuffSystem =>

    /**
     * Plain apply on the immutable map, so an identifier with no entry throws
     * NoSuchElementException instead of getting a default record.
     */
    def getIdentUsage(id: IdentLike): UsageInfo = _identUsageMap(id)

    val _identUsageMap: immutable.HashMap[IdentLike, UsageInfo]
  }

  // //////////////////////////////////////////////////////////////////////

  trait IdentUsageBuilder
    extends StuffSystemBuilder {
    this: stuffSystemBuilder =>

    val _identUsageMap: mutable.HashMap[IdentLike, UsageInfo] = new mutable.HashMap()

    // Creates a fresh entry on first lookup of an identifier
    def getIdentUsage(id: IdentLike): UsageInfo =
      // Later lookups of the same identifier return the same mutable record, so flag changes made
      // through it add up.
      _identUsageMap.getOrElseUpdate(id, new UsageInfo(id))
  }

}
