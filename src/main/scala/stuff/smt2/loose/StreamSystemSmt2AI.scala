package stuff.smt2.loose

import java.io.Writer
import stuff.system.loose.StreamSystemT

/** Prints a stream system as the abstract interpreter reads it. */
trait StreamSystemSmt2AI extends StreamSystemT {

  /** Writes one `(define-stream NAME SORT INIT NEXT)` line a stream. */
  def printSystemSmt2AI(system: StreamSystem, w: Writer) {
    for (s <- system.streams)
      w.write("(define-stream "+s.name+" "+s.sort+" "+s.init+" "+s.next+")\n")
  }
}
