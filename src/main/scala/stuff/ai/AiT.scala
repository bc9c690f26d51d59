package stuff.ai

import stuff.system.loose._
import stuff.smt2.loose._
import scala.util.parsing.combinator._
import java.io.{File, FileWriter,BufferedWriter,BufferedReader}
import scala.actors.{Actor,TIMEOUT,Exit}
import stuff.settings.Conf

trait AiT extends StreamSystemT with PrintParseSmt2 with StreamSystemSmt2AI {

  def parseExprAi(s: String): Expr = {
    // parseAll fails unless the whole string is consumed.
    parseAll(exprParserSmt2, s) match {
      case Success(r, n) => r
      case Failure(msg,next) => throw new Exception(
         "Parsing failure: "+msg+"\n"+(next.pos).longString)
      case Error(msg,next) => throw new Exception(
         "Parsing error: "+msg+"\n"+(next.pos).longString) }
  }

  /** Represents messages that are sent *from* the abstract interpreter to
    * the master actor. */
  sealed abstract class FromAiMsg

  /** Encapsulates an [[AiReader]] and the abstract interpreter it reads.
    * @param caller the actor that should be sent messages from the master
    * @param system the system to analyze
    * @param aiName the name of the system
    * @param logPath the "binaries" and log of the abstract interpreter will
    * be in logPath + aiName + ".ai*"
    */
  class AiMaster private (val caller: Actor,
    val system: StreamSystem, val aiName: String, val logPath: String
  ) extends Actor {

    // The directory must exist before the FileWriter below opens the log, or opening it throws.
    new File(logPath).mkdirs

    // initalize reader and writers

    protected val fileWriter = new FileWriter(
      new File(logPath + aiName + ".ai.log"))

    protected val interpreter: AbstractInterpreter = new AbstractInterpreter(
      system, aiName, logPath, fileWriter
    )

    /**
     * Must follow the interpreter, whose output stream this reader consumes.
     */
    protected val reader: AiReader = new AiReader(
      this, interpreter.getReader, fileWriter)

    protected val bufferedWriter: BufferedWriter with Logger =
      interpreter.getWriter

    // Started last, so act never sees uninitialized fields.
    start

    def act() = loop {
      react {
        
        // exit
        case Exit => stop("on exit message.")

        // if the message is a ToAiMsg, then the master writes it
        case msg: ToAiMsg => {
          printVerbose("Message received from caller "+msg+".")
          try { fileWriter.synchronized { msg.writeToAi(bufferedWriter, reader) } }
          catch {
            case e: java.io.IOException =>
              caller ! AiError("[AI] Could not write message: "+e.getMessage, null)
              stop("IOException: "+e.getMessage)
          }
        }

        // an error occured
        case AiError(s,m) =>
          printVerbose("Ai error "+s)
          caller ! AiError("["+aiName+"]"+s, m)
          stop("error: "+s+"\nCaused by message "+m)

        // if the message is a FromAiMsg, master forwards it to the real caller
        case msg: FromAiMsg => {
          // Only the reader this master created may send results; any other sender makes the actor
          // throw instead of forwarding to the caller.
          if (sender != reader)
              throw new Exception(
                "Nice try, but you can't hack me that way."
              )
          else printVerbose("Message received from reader "+msg+".")
          caller ! msg
        }

        case other => throw new Exception(
          "Unexpected message "+other
        )

      }
    }

    /**
     * The interpreter is closed before fileWriter because its Logger writer still writes into
     * fileWriter.
     */
    protected def stop(s: String) = fileWriter.synchronized {
      printVerbose("Exit: "+s)
      interpreter.close
      fileWriter.close
      reader ! Exit
      exit('stop)
    }

    protected def write(s: String) = bufferedWriter.write(s)
    protected def flush = bufferedWriter.flush

    /**
     * By-name, so the message string is built only when verbose.
     */
    protected def printVerbose(s: => String) {
      if (Conf.Ai.verbLevel > 0) println("[AiMaster] "+s)
    }
  }
  /** Factory object for [[AiMaster]]. */
  object AiMaster {
    private var aiNumber = 0

    def apply(caller: Actor,
      system: StreamSystem, name: String, logPath: String
    ) = {
      // The counter gives each master a distinct name, so log and system files do not clash. Two
      // masters named "sys" get "sys_1" and "sys_2".
      val n = synchronized { aiNumber += 1; aiNumber }
      new AiMaster(caller, system, name+"_"+n, logPath)
    }
  }

  /** This actor reads the ouput of the ai, and sends the result to the
    * master that created it.
    * @param aiMaster the master actor
    * @param br the buffered reader.
    * @param fw the [[java.io.FileWriter]] that should be used to write the
    * log.
    */
  class AiReader(
    val aiMaster: AiMaster, val br: BufferedReader, val fw: FileWriter
  ) extends Actor {
    start

    def act() { loop {
      react {
        case Exit => {
          printVerbose("Exiting.")
          exit()
        }
        case m: ToAiMsg => {
          printVerbose("Message received "+m)
          try {
            var line = ""
            while (line == "" && memory == "") { line = br.readLine }
            memory = memory + line
            while (br.ready) {
              // Waits at most 1 ms between lines so an Exit can still end the reader while output
              // keeps arriving; TIMEOUT just continues reading.
              receiveWithin(1) {
                case Exit => {
                  printVerbose("Exiting.")
                  exit()
                }
                case TIMEOUT => ()
              }
              // Lines are joined with spaces, so the buffer is always a single line and pos.column
              // in parseOutput is its character offset plus one.
              memory = memory + " " + br.readLine
            }
            printVerbose("Line(s): "+memory)
            // The log is held from before the answer is forwarded until it is logged, so the
            // master writes or closes it only after the answer.
            fw.synchronized {
              val lines = memory
              printVerbose("Parsing")
              memory = m.parseOutput(memory, aiMaster)
              fw.write("; ")
              // Logs only the part parseOutput consumed. For example, a 20 character buffer with
              // an empty remainder logs all 20 characters.
              fw.write(lines.slice(0, lines.length - memory.length))
              fw.write("\n\n")
              fw.flush
            }
          }
          catch {
            case e: java.io.IOException => {
              printVerbose("Exiting because the abstract interpreter's stream is closed.")
              exit("Exiting because the abstract interpreter's stream is closed.")
            }
          }
        }
        case other => throw new Exception(
          "Unexpected message "+other
        )
      }
    } }

    private var memory = ""

    private def printVerbose(s: String) {
      if (Conf.Ai.verbLevel > 0) println("[AiReader] "+s)
    }

  }

  /** A buffered writer that logs what is sent to the ai. */
  trait Logger extends BufferedWriter {
    val file: FileWriter
    /**
     * The file log is written first, so sent commands and the reader's "; " lines share one log.
     */
    override def write(s: String) = {
      file.write(s)
      super.write(s)
    }
  }

  protected class AbstractInterpreter(
    val system: StreamSystem,
    name: String,
    path: String,
    fw: FileWriter
  ) {
    val fileName = path + name + ".ai"

    // The system file must be written before the process starts, because the command passes it by
    // name. fileName must be declared above this call.
    init
    /**
     * The command is split on spaces, so the path and name must contain none.
     */
    val command = "smt-ai.native -some-ite-rewrite -kind-ai-mode "+fileName
    val interpreter = new ProcessBuilder(
      command.split(" "): _*
    ).redirectErrorStream(true).start
    val bufferedReader = new BufferedReader(new java.io.InputStreamReader(
      interpreter.getInputStream))
    val bufferedWriter = new BufferedWriter(
      new java.io.OutputStreamWriter(interpreter.getOutputStream)
    ) with Logger { val file = fw }

    def close = {
      bufferedWriter.close
      bufferedReader.close
      interpreter.destroy
    }

    protected def init {
      val fileWriter = new BufferedWriter(
        new FileWriter(new File(fileName))
      )
      printSystemSmt2AI(system, fileWriter)
      fileWriter.write("\n")
      fileWriter.flush
      fileWriter.close
    }

    def getWriter: BufferedWriter with Logger =
      bufferedWriter
    def getReader = bufferedReader
  }

  /** Represents messages that are sent *to* the abstract interpreter. */
  sealed trait ToAiMsg extends RegexParsers {

    /** Writes the action performed by the message on the abstract
      * interpreter through bw. The reader reader should be notified if
      * needed.
      */
    def writeToAi(bw: BufferedWriter, reader: AiReader)

    def printVerbose(s: => String) {
      if (Conf.Ai.verbLevel > 0) println("[AiMessage] "+s)
    }

    def parseOutput(s: String, master: AiMaster): String = {
      def error: Parser[String] = anything

      def parser: Parser[Any] =
        ( "success" | output | error ^^ {
          x => AiError("The AI returned an error: "+x, this)})

      parse(parser, s) match {

        case Success(o, next) => {
          // success is filtered out here
          if (o == "success")
            // Column is 1-based, so after parse consumes a whole 12 character line, column is
            // 13 and drop leaves "".
            s.drop(next.pos.column)
          // other results are forwarded to the master
          else {
            master ! o
            s.drop(next.pos.column)
          }
        }

        case Failure(msg,next) => {
          master ! AiError(
            "Parser failure: "+msg+"\n"+next.source, this
          )
          ""
        }

        case Error(msg,next) => {
          master ! AiError(
            "Parser error: "+msg+"\n"+next.source, this
          )
          ""
        }
      }
    }

    def ident: Parser[String] = """[a-zA-Z_][a-zA-Z0-9_]*""".r

    /**
     * The base parser always fails. Only subclasses that override it can yield something other
     * than "success" or an AiError.
     */
    def output: Parser[FromAiMsg] =
      failure("This method should never be called.")

    /**
     * No leading zeros. "0" is matched separately.
     */
    def integer: Parser[Int] =
      """[1-9][0-9]*""".r ^^ { s => s.toInt } | "0" ^^ { x => 0 }

    /** Any character sequence that contains neither parentheses nor word
      * characters, or *balanced* parentheses containing anything. */
    def anything: Parser[String] =
      """[^()\w]+""".r | "(" ~> something <~ ")" ^^ {
        s => "("+s+")" }

    def something: Parser[String] = (
      "(" ~ something ~ ")" ~ something ^^ {
        case "(" ~ s1 ~ ")" ~ s => "("+s1+") "+s } |
      "(" ~> something <~ ")" ^^ { s => "("+s+")" } |
      """[^()]+""".r ~ something ^^ { case a ~ b => a + " " + b } |
      """[^()]+""".r
    )
  }

  /** A message that will have the abstract interpreter perform an analyze
    * command, then notify the reader. */
  case class Analyze(val job: Int = 0) extends ToAiMsg {

    override def output: Parser[FromAiMsg] =
        "(" ~ "result" ~ ident ~> anything <~ ")" ^^ {
          s => try AnalysisResult(job, parseExprAi(s))
            catch { case e: Exception => AiError(e.getMessage, this) }
        }

    def writeToAi(bw: BufferedWriter, reader: AiReader) {
      printVerbose("writing "+this)
      bw.write("analyze\n")
      // Flushed before the reader is told, so the command reaches the process before the reader
      // blocks waiting for its answer.
      bw.flush
      reader ! this
    }

  }

  /** This message contains a strategy (a script) for the analysis, that is
    * a sequence of messages that will be executed in that order. */
  case class ScriptAi(val ms: List[ToAiMsg]) extends ToAiMsg {

    def writeToAi(bw: BufferedWriter, reader: AiReader) {
      def writeScript(
        msgs: List[ToAiMsg],
        writer: BufferedWriter,
        reader: AiReader
      ) {
        msgs match {
          case h :: tl => {
            printVerbose("[Script] "+h)
            h.writeToAi(writer, reader)
            writeScript(tl, writer, reader)
          }
          case Nil => printVerbose("[Script] done.")
        }
      }
      writeScript(ms, bw, reader)
    }
  }

  /** Message that erases the current context */
  case object ContextClear extends ToAiMsg {
    def writeToAi(bw: BufferedWriter, reader: AiReader) {
      printVerbose("writing "+this)
      bw.write("(context clear)\n")
    }
  }

  case class SetPacks(val ll: List[List[String]]) extends Pack
  case class AddPacks(val ll: List[List[String]]) extends Pack
  case object ClearPacks extends Pack

  /** Represents messages that modify the packing directives for the abstract
    * interpreter. */
  sealed abstract class Pack extends ToAiMsg {

    def writeToAi(bw: BufferedWriter, reader: AiReader) {
      printVerbose("writing "+this)
      bw.write("packing ")
      toAiString(bw)
      bw.write("\n")
    }

    def toAiString (bw: BufferedWriter) {
      this match {
        case SetPacks(ll) => { bw.write("set"); printListList(ll, bw) }
        case AddPacks(ll) => { bw.write("add"); printListList(ll, bw) }
        case ClearPacks => { bw.write("clear") }
      }
    }

    private def printListList(ll: List[List[String]], bw: BufferedWriter) {
      ll match {
        // Both list levels must be non-empty. For example, SetPacks(List(List("a","b"),
        // List("c"))) writes "packing set (a b) (c) ".
        case Nil => throw new Exception("Empty packing.")
        case h :: Nil => { bw.write(" ("); printList(h, bw); bw.write(") ") }
        case h :: t =>  { bw.write(" ("); printList(h, bw); bw.write(")"); printListList(t, bw) }
      }
    }

    private def printList(l: List[String], bw: BufferedWriter) {
      l match {
        case Nil => throw new Exception("Empty packing.")
        case h :: Nil => bw.write(h)
        case h :: t => {
          bw.write(h+" "); printList(t, bw)
        }
      }
    }

  }

  case class AnalysisResult(val job: Int, val f: Expr) extends FromAiMsg
  case class AiError(val s: String, val m: ToAiMsg) extends FromAiMsg

}
