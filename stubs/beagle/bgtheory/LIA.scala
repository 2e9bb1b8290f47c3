// Stands in for the logic library that the parser imports: the integer sort and the integer
// terms that the parser calls.
package beagle.bgtheory

import beagle.fol.{Sort, Term}

object LIA {
    val IntSort = Sort("$int")

    case class DomElemInt(n: Int) extends Term {
        def sort = IntSort
        override def toString = n.toString
    }

    case class Sum(a: Term, b: Term) extends Term {
        def sort = IntSort
        override def vars = (a.vars ::: b.vars).distinct
        override def subst(m: Map[Term, Term]) = m.getOrElse(this, Sum(a.subst(m), b.subst(m)))
        override def toString = "("+a+"+"+b+")"
    }
}
