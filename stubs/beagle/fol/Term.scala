// Stands in for the logic library that the parser imports: sorts, operators and terms, with only
// the members that the parser calls.
package beagle.fol

case class Sort(name: String)

object Signature {
    val ISort = Sort("$i")
    val OSort = Sort("$o")
}

sealed trait Kind
case object FG extends Kind

case class Arity(argsSorts: List[Sort], resSort: Sort)

case class Operator(kind: Kind, name: String, arity: Arity)

abstract class Term {
    def sort: Sort
    /** The variables of this term, in order of first occurrence. */
    def vars: List[Var] = Nil
    /** This term with each occurrence of a key of m replaced by its value. */
    def subst(m: Map[Term, Term]): Term = m.getOrElse(this, this)
}

abstract class Var extends Term {
    val name: String
    override def vars = List(this)
    /** A variable of the same class and sort whose name no variable had before. */
    def freshVar: Var
    override def toString = name
}

object Var {
    private var count = 0
    // No name that the parser reads holds "_", and the number is never given twice.
    def freshName(name: String) = { count += 1; name+"_"+count }
}

case class GenVar(name: String, sort: Sort = Signature.ISort) extends Var {
    def freshVar = GenVar(Var.freshName(name), sort)
}

case class AbstVar(name: String, sort: Sort) extends Var {
    def freshVar = AbstVar(Var.freshName(name), sort)
}

abstract class Const extends Term {
    val op: Operator
    override def toString = op.name
}

object Const {
    def unapply(c: Const) = Some(c.op)
}

trait SymConst extends Term

case class FGConst(name: String, sort: Sort) extends Const with SymConst {
    val op = Operator(FG, name, Arity(Nil, sort))
}
