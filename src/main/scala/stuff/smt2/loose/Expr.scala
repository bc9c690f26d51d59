package stuff.smt2.loose

/** A loose SMT-LIB 2 term, whose text is its SMT-LIB 2 form. */
sealed abstract class Expr

/** A symbol or a numeral. */
case class Leaf(name: String) extends Expr {
  override def toString = name
}

/** A parenthesised list of terms. */
case class App(args: List[Expr]) extends Expr {
  override def toString = args.mkString("(", " ", ")")
}
