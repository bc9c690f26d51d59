/*
 * Declares the package object for stuff.ai, which currently defines no shared members.
 */
package stuff

package object ai {

}
