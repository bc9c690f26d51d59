package stuff.smt2.loose

import scala.util.parsing.combinator.RegexParsers

/** Parses SMT-LIB 2 text into loose terms; a term prints back as SMT-LIB 2
  * text through its toString. */
trait PrintParseSmt2 extends RegexParsers {

  /** A symbol or a numeral, or a parenthesised list of terms. */
  def exprParserSmt2: Parser[Expr] =
    """[^\s()]+""".r ^^ Leaf | "(" ~> rep(exprParserSmt2) <~ ")" ^^ App
}
