// Stands in for the logic library that the parser imports: formulas, with only the members that
// the parser calls.
package beagle.fol

abstract class Formula {
    /** The free variables, in order of first occurrence. */
    def vars: List[Var]
    /** The operators of the atoms. */
    def operators: Set[Operator]
    /** This formula with each free occurrence of a key of m replaced by its value. */
    def subst(m: Map[Term, Term]): Formula

    /** The same formula with each variable renamed by freshVar. */
    def fresh: Formula = Subst(vars map {v => v -> v.freshVar}: _*)(this)

    /** q over the variables and this formula, or this formula when it has none. */
    def closure(q: (List[Var], Formula) => Formula): Formula = if (vars.isEmpty) this else q(vars, this)
}

case class Atom(pred: String, args: List[Term]) extends Formula {
    def vars = (args flatMap {_.vars}).distinct
    def operators = Set(Operator(FG, pred, Arity(args map {_.sort}, Signature.OSort)))
    def subst(m: Map[Term, Term]) = Atom(pred, args map {_.subst(m)})
    override def toString = pred+args.mkString("(", ",", ")")
}

abstract class Connective(fs: Formula*) extends Formula {
    def vars = (fs.toList flatMap {_.vars}).distinct
    def operators = fs.toSet flatMap {f: Formula => f.operators}
}

case class Neg(f: Formula) extends Connective(f) {
    def subst(m: Map[Term, Term]) = Neg(f.subst(m))
}

case class And(f1: Formula, f2: Formula) extends Connective(f1, f2) {
    def subst(m: Map[Term, Term]) = And(f1.subst(m), f2.subst(m))
}

case class Or(f1: Formula, f2: Formula) extends Connective(f1, f2) {
    def subst(m: Map[Term, Term]) = Or(f1.subst(m), f2.subst(m))
}

case class Implies(f1: Formula, f2: Formula) extends Connective(f1, f2) {
    def subst(m: Map[Term, Term]) = Implies(f1.subst(m), f2.subst(m))
}

case class Forall(xs: List[Var], f: Formula) extends Formula {
    def vars = f.vars filterNot {xs contains _}
    def operators = f.operators
    def subst(m: Map[Term, Term]) = Forall(xs, f.subst(m -- xs))
}

object Subst {
    /** Replaces each occurrence of a term from, also inside a Sum, by its term to. */
    def apply(pairs: (Term, Term)*)(f: Formula): Formula = f.subst(pairs.toMap)
}
