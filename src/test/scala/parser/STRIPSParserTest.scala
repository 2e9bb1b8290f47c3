/*
 * Tests a STRIPS parser against a rooms domain and problem read from the examples folder. The
 * domain's operators are parsed once and passed to each problem parse in a map keyed by domain
 * name, because a problem names its domain. Each problem parse uses a new parser. Tests compare
 * results mostly as strings, check that predicates gain a trailing integer argument, and check
 * error messages and the axioms built by parseSTRIPSFile.
 */
package parser

import org.junit.Test
import org.junit.Assert._

import scala.io.Source

import beagle.fol._
import beagle.bgtheory.LIA.{DomElemInt, Sum, IntSort}

class STRIPSParserTest {
    /**
     * Read when the class is built, so a missing example file fails every test, not just those
     * using it.
     */
    val domainText = Source.fromFile("examples/rooms-domain.pddl").mkString
    val problemText = Source.fromFile("examples/rooms-problem.pddl").mkString

    /**
     * Lazy, so only tests that use it parse the domain; the second element of the parse result is
     * the operator list.
     */
    lazy val domainOps = { val p = new STRIPSParser(Map()); p.parseAll(p.dom_define, domainText).get._2 }

    def parseProblem(domains: Map[String,List[Operator]], text: String) = {
        val p = new STRIPSParser(domains)
        // get throws when parsing fails, so bad input surfaces as an exception, which inputErrors
        // relies on.
        p.parseAll(p.prob_define, text).get
    }

    @Test def domainThroughDefine(): Unit = {
        val p = new STRIPSParser(Map())
        p.parseAll(p.define, domainText).get match {
            // The list element types are erased at runtime; the match checks only the tuple shape.
            case (name, ops: List[Operator @unchecked], actions: List[Action @unchecked]) =>
                assertEquals("rooms", name)
                val (i, o) = (Signature.ISort, Signature.OSort)
                assertEquals(List(Arity(List(i,i,IntSort),o), Arity(List(i,i,IntSort),o), Arity(List(i,IntSort),o)),
                             ops map {_.arity})
                assertTrue(p.preds exists {_.name == "move"})
                assertEquals("And(at(r,to,(i+1)),Neg(at(r,from,(i+1))))", actions.head.eff.toString)
        }
    }

    @Test def problemAgainstDomain(): Unit = {
        val (name, domain, objs, init, goal) = parseProblem(Map("rooms" -> domainOps), problemText)
        assertEquals(("tour", "rooms"), (name, domain))
        assertEquals(Set("r1", "hall", "kitchen"), objs map {_.toString})
        assertEquals("And(at(r1,hall,0),adjacent(hall,kitchen,0))", init.toString)
        assertEquals("And(at(r,l,i),painted(l,i))", goal.toString)
        // hyphens in object names, a typed object list and objects in the goal
        val typed = problemText.replace("hall", "hall-1").replaceFirst("kitchen\\)", "kitchen - room)").replace("?r ?l)", "r1 kitchen)")
        val (_, _, objs2, init2, goal2) = parseProblem(Map("rooms" -> domainOps), typed)
        assertEquals(Set("r1", "hall-1", "kitchen"), objs2 map {_.toString})
        assertEquals("And(at(r1,hall-1,0),adjacent(hall-1,kitchen,0))", init2.toString)
        assertEquals("And(at(r1,kitchen,i),painted(l,i))", goal2.toString)
    }

    @Test def inputErrors(): Unit = {
        def error(domains: Map[String,List[Operator]], text: String) =
            // Any Exception subclass passes; only its message is compared.
            assertThrows(classOf[Exception], () => parseProblem(domains, text)).getMessage
        assertEquals("Domain rooms has not been loaded", error(Map(), problemText))
        val loaded = Map("rooms" -> domainOps)
        assertEquals("Undefined predicate near", error(loaded, problemText.replace("(adjacent hall", "(near hall")))
        assertEquals("Undefined constant", error(loaded, problemText.replace("r1 hall)", "r1 garden)")))
        assertEquals("clean not found in domain definitions", error(loaded, problemText.replace("(painted", "(clean")))
    }

    @Test def addWorldToPredsExtendsPredicatesOnly(): Unit = {
        val (i, o) = (Signature.ISort, Signature.OSort)
        val ops = List(Operator(FG, "p", Arity(List(i), o)), Operator(FG, "f", Arity(List(i), i)))
        // Only p is expected, so an operator whose result sort is i is dropped rather than
        // extended.
        assertEquals(List(Operator(FG, "p", Arity(List(i, IntSort), o))), STRIPSParser.addWorldToPreds(ops))
    }

    @Test def parseSTRIPSFileEncodesTheExample(): Unit = {
        val (axioms, goal) = STRIPSParser.parseSTRIPSFile(List("examples/rooms-domain.pddl"), "examples/rooms-problem.pddl")
        assertEquals(8, axioms.length)
        assertEquals("Forall(List(r, l, i),Implies(paint(r,l,i),painted(l,(i+1))))", axioms(1).toString)
        axioms(2) match {
            // Frame axiom: the move step equals the adjacent step, and the consequent's last
            // argument is that step plus 1.
            case Forall(_, Implies(And(Atom("adjacent", x), Atom("move", m)), Atom("adjacent", y))) =>
                assertEquals(m.last, x.last)
                assertEquals(x.init :+ Sum(x.last, DomElemInt(1)), y)
        }
        axioms(6) match {
            // move and paint may not share a step.
            case Forall(_, Neg(And(Atom("move", m), Atom("paint", p)))) => assertEquals(m.last, p.last)
        }
        assertEquals("And(at(r1,hall,0),adjacent(hall,kitchen,0))", axioms(7).toString)
        assertEquals("And(at(r,l,i),painted(l,i))", goal.toString)
    }
}
