package stuff.system.loose

import stuff.smt2.loose.Expr

/** Stream systems, whose streams start at a value and step to the next one,
  * as in x = 0 -> x + 1. */
trait StreamSystemT {

  /** A stream: its name, SMT-LIB 2 sort, initial value and next value; the
    * values are terms over the streams' current values. */
  case class Stream(name: String, sort: Expr, init: Expr, next: Expr)

  /** A system of streams. */
  case class StreamSystem(streams: List[Stream])
}
