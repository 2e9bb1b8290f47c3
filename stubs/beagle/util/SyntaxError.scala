// Stands in for the logic library that the parser imports: the error that the parser raises.
package beagle.util

case class SyntaxError(message: String) extends Exception(message)
