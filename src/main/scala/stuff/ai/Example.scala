package stuff.ai

import scala.actors.{Actor,TIMEOUT,Exit}
import scala.io.Source
import stuff.smt2.loose.{App, Leaf}

/** Analyzes the streams of a file, one `NAME SORT INIT NEXT` a line, and
  * prints their bounds. Arguments: the file, then any packs, each a
  * comma-separated list of stream names. */
object Example extends AiT {

  def main(args: Array[String]) {
    if (args.isEmpty) println("Usage: Example STREAM_FILE [PACK ...]")
    else try {
      analyze(readSystem(args(0)), args.toList.tail.map(_.split(",").toList))
    } catch { case e: Exception => println(e.getMessage) }
  }

  def readSystem(path: String): StreamSystem = {
    val source = Source.fromFile(path)
    try StreamSystem(source.getLines.map(_.trim).filter(_ != "").map(stream).toList)
    finally source.close
  }

  def stream(line: String): Stream = parseExprAi("("+line+")") match {
    case App(List(Leaf(name), sort, init, next)) => Stream(name, sort, init, next)
    case _ => throw new Exception("Not a stream: "+line)
  }

  def analyze(system: StreamSystem, packs: List[List[String]]) {
    val master = AiMaster(Actor.self, system, "example", "target/ai/")
    val packing = if (packs.isEmpty) Nil else List(SetPacks(packs))
    master ! ScriptAi(packing :+ Analyze(1))
    Actor.self.receiveWithin(10000) {
      case AnalysisResult(_, f) => println(f)
      case AiError(s, _) => println(s)
      case TIMEOUT => println("No answer from the abstract interpreter.")
    }
    master ! Exit
  }
}
