/*
 * Each test drives AiMaster as a caller does: it builds a master over a small stream system, sends
 * it messages from the test thread, then checks the replies that arrive in this thread's mailbox,
 * the system and log files under dir, and the interpreter child processes. Because replies come to
 * Actor.self, answer must follow each send. Files and processes change asynchronously, so they are
 * polled with eventually. Tests that start a master either send it Exit or check that it stopped
 * on its own.
 */
package stuff.ai

import org.junit.Test
import org.junit.Assert._
import scala.actors.{Actor,TIMEOUT,Exit}
import scala.collection.JavaConverters._
import scala.io.Source
import java.io.{BufferedWriter, StringWriter}
import stuff.smt2.loose.Leaf

/** Runs each job of the library through AiMaster and the stand-in
  * interpreter on PATH, as a caller does. */
class AiTTest extends AiT {

  val dir = "target/test-ai/"
  /**
   * x starts at 0 and grows, and y goes 0, 5, 0, so the expected bounds are 0 <= x and 0 <= y <=
   * 5.
   */
  val counter = system(("x", "0", "(+ x 1)"), ("y", "0", "(- 5 y)"))

  /**
   * Every stream gets sort Int; a malformed init or next term throws here, before any master
   * starts.
   */
  def system(defs: (String, String, String)*) = StreamSystem(defs.toList.map {
    case (n, init, next) => Stream(n, Leaf("Int"), parseExprAi(init), parseExprAi(next)) })

  /**
   * All masters share dir, and a second master of the same name writes name_2 files, so each test
   * uses its own name.
   */
  def master(name: String, sys: StreamSystem = counter) =
    AiMaster(Actor.self, sys, name, dir)

  /** The next message to this thread, or TIMEOUT after ms milliseconds. */
  def answer(ms: Long = 5000): Any = Actor.self.receiveWithin(ms) { case m => m }

  /** The interpreter processes started on the system file of name. */
  def interpreters(name: String) = ProcessHandle.current.children.iterator.asScala
    .filter(_.info.commandLine.orElse("").contains(name + ".ai"))

  /**
   * The backquoted job matches only a result for the same job number; anything else, TIMEOUT
   * included, fails the test.
   */
  def analyze(m: AiMaster, job: Int): String = {
    m ! Analyze(job)
    answer() match {
      case AnalysisResult(`job`, f) => f.toString
      case other => fail("no result but "+other); ""
    }
  }

  def log(name: String) = Source.fromFile(dir + name + ".ai.log").mkString

  /**
   * Polls up to 500 times at 10 ms, about five seconds, then evaluates cond once more for the
   * answer.
   */
  def eventually(cond: => Boolean): Boolean = {
    var n = 0
    while (!cond && n < 500) { Thread.sleep(10); n += 1 }
    cond
  }

  def stopped(m: Actor) = eventually(m.getState == Actor.State.Terminated)

  @Test def parsesTermsAndRefusesPartOfOne() {
    assertEquals("(<= (- 5) x)", parseExprAi(" (<=  (- 5)\n x) ").toString)
    for (bad <- List("(+ x", "x y")) {
      val e = try { parseExprAi(bad); null } catch { case e: Exception => e }
      assertTrue(bad, e.getMessage.matches("(?s)Parsing (failure|error): .*\n.*"))
    }
  }

  @Test def mastersWriteNumberedSystemAndLog() {
    val (a, b) = (master("files"), master("files"))
    // The second master's file holds one define-stream line a stream plus a closing blank line.
    assertEquals("(define-stream x Int 0 (+ x 1))\n(define-stream y Int 0 (- 5 y))\n\n",
      Source.fromFile(dir + "files_2.ai").mkString)
    assertTrue(new java.io.File(dir + "files_1.ai.log").exists)
    a ! Exit; b ! Exit
  }

  @Test def analyzeAnswersTheBoundsAndLogsThem() {
    val m = master("analyze")
    assertEquals("(and (<= 0 x) (<= 0 y) (<= y 5))", analyze(m, 7))
    assertTrue(eventually(log("analyze_1") ==
      "analyze\n; (result analyze_1 (and (<= 0 x) (<= 0 y) (<= y 5)))\n\n"))
    m ! Exit
  }

  @Test def packingChoosesTheReportedStreams() {
    val m = master("packs")
    m ! SetPacks(List(List("y")))
    assertEquals("(and (<= 0 y) (<= y 5))", analyze(m, 1))
    m ! ClearPacks
    assertEquals("(and (<= 0 x) (<= 0 y) (<= y 5))", analyze(m, 2))
    m ! AddPacks(List(List("x")))
    assertEquals("(and (<= 0 x))", analyze(m, 3))
    for (sent <- List("packing set (y) ", "packing clear", "packing add (x) "))
      assertTrue(sent, eventually(log("packs_1").contains(sent+"\nanalyze\n")))
    m ! Exit
  }

  @Test def emptyPackingThrows() {
    // A single empty pack among non-empty ones also throws, and the check fires before the second
    // argument is used.
    for (p <- List(SetPacks(Nil), AddPacks(List(List("a"), Nil)))) {
      val e = try { p.writeToAi(new BufferedWriter(new StringWriter), null); null }
        catch { case e: Exception => e }
      assertEquals("Empty packing.", e.getMessage)
    }
  }

  @Test def scriptWritesItsMessagesInOrder() {
    val m = master("script")
    m ! ScriptAi(List(ContextClear, SetPacks(List(List("x", "y"), List("x"))),
      Analyze(4), Analyze(5)))
    for (job <- List(4, 5))
      assertEquals(AnalysisResult(job, parseExprAi("(and (<= 0 x) (<= 0 y) (<= y 5))")), answer())
    assertTrue(eventually(log("script_1").startsWith("(context clear)\npacking set (x y) (x) \nanalyze\n")))
    m ! Exit
  }

  @Test def errorAnswerReachesTheCallerAndStopsTheMaster() {
    // The interpreter cannot evaluate this ite term, so it answers with an error; the master
    // passes it on with the failing message and stops.
    val m = master("bad", system(("w", "0", "(ite true w 1)")))
    m ! Analyze(1)
    answer() match {
      case AiError(s, Analyze(1)) => assertTrue(s,
        s.matches("\\[bad_1\\]The AI returned an error: \\(error +\"cannot evaluate +\\(ite true w 1\\) *\"\\)"))
      case other => fail("no error but "+other)
    }
    assertTrue(stopped(m))
  }

  @Test def failedWriteReachesTheCaller() {
    val m = master("dead")
    // Kills this master's interpreter and waits for it to exit, so the next write fails.
    for (p <- interpreters("dead_1")) { p.destroy; p.onExit.get }
    m ! Analyze(1)
    answer() match {
      case AiError(s, null) => assertTrue(s, s.startsWith("[AI] Could not write message: "))
      case other => fail("no error but "+other)
    }
    assertTrue(stopped(m))
  }

  @Test def answerFromAnotherSenderIsRefused() {
    val m = master("refuse")
    m ! AnalysisResult(1, Leaf("x"))
    // The master does not pass on a result sent by the test thread, so nothing arrives within 300
    // ms.
    assertEquals(TIMEOUT, answer(300))
    assertTrue(stopped(m))
  }

  @Test def exitStopsMasterAndInterpreter() {
    val m = master("exit")
    assertEquals("(and (<= 0 x) (<= 0 y) (<= y 5))", analyze(m, 1))
    m ! Exit
    assertTrue(stopped(m))
    // After Exit the log ends with the last result line.
    assertTrue(log("exit_1").endsWith("; (result exit_1 (and (<= 0 x) (<= 0 y) (<= y 5)))\n\n"))
    assertTrue(eventually(interpreters("exit_1").isEmpty))
  }
}
