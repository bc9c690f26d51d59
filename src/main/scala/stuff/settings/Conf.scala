package stuff.settings

/** The library's settings; a caller may change them. */
object Conf {

  /** Settings of the abstract interpreter's actors. */
  object Ai {
    /** Above 0, the master, the reader and the messages print trace lines. */
    var verbLevel = 0
  }
}
