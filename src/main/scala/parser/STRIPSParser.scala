package parser

import scala.util.parsing.combinator.JavaTokenParsers
import scala.util.parsing.combinator.PackratParsers

import java.io.FileReader

import beagle.fol._
import beagle.bgtheory.LIA.{DomElemInt, Sum, IntSort}
import beagle.util.SyntaxError

case class Action(val predAtom: Atom, val pre: Option[Formula], val eff: Formula) {
    val asFormula = {
    	pre match {
    		// With a precondition, the action atom plus its precondition at index i implies the
    		// effect, and the action atom alone also implies the precondition.
    		case Some(pre) => And(Implies(And(pre,predAtom),eff),Implies(predAtom,pre)).closure(Forall)
    		case None => Implies(predAtom,eff).closure(Forall)
    	}
    }

    def freshAtomWIndex(i: AbstVar) = {
        val res: Formula = predAtom.fresh
        // the world index is the last argument of the fresh atom
        res match {
            // The index is always the last argument, so only that variable is replaced by i.
            case Atom(_,args) => Subst(args.last -> i)(res)
        }
    }
}

class STRIPSParser(domains: Map[String,List[Operator]])  extends JavaTokenParsers with PackratParsers {
    /**
     * Text from ";;" to the end of the line counts as whitespace, so comments may appear between
     * any tokens.
     */
    protected override val whiteSpace = """(\s|;;.*)+""".r

    // needs to be global, accessed by all parsers
    var preds = List[Operator]()
    var objectsList=List[Const]()
    val worldIndex = AbstVar("i",IntSort)

    val iSucc=Sum(worldIndex,DomElemInt(1))

    lazy val define:Parser[Product with Serializable] = dom_define | prob_define

	//(define (domain dwr)
    lazy val dom_define:Parser[(String, List[Operator], List[Action])] = ( "(" ~> "define" ~> "(" ~> "domain" ~> name <~ ")") ~ 
	//(:predicates (adjacent ?from ?to)
	//	       (attached ?x ?p)
	//	       (belong ?c ?k)
	//	       (at ?r ?l)
	//	       (occupied ?l)
	//	       (loaded ?r ?c)
	//	       (unloaded ?r)
	//	       (holding ?k ?c)
	//	       (empty ?k)
	//	       (in ?c ?p)
 	//	       (destin ?p ?l)
	//             (happened ?a))
		            ("(" ~> ":predicates" ~> rep1(pred_def) <~ ")") ~
	//(:action load
	//	 :parameters
	//	 (?crane ?loc ?cont ?rob)
	//	 :precondition
	//	 (and
	//	  (belong ?crane ?loc)
	//	  (holding ?crane ?cont)
	//	  (occupied ?loc)
	//	  (attached	?rob ?loc))
	//	 :effect
	//	 (and
	//	  (empty ?crane)
	//	  (loaded	?rob ?cont)
	//	  (unloaded	?rob)
	//	  (not (holding ?crane ?cont))))
		 	    (rep1(action) <~ ")") ^^ { 
		    case n~ps~as => (n,ps,as)
		}

	//(define (problem dwr-01)
		lazy val prob_define:Parser[(String, String, Set[SymConst], Formula, Formula)] = ( "(" ~> "define" ~> "(" ~> "problem" ~> name <~ ")") ~ 
			       // (:domain dwr)
			       (("(" ~> ":domain" ~> name <~ ")") ^^ {s=>
		              // The domain's predicates must be loaded before :init and :goal are parsed,
		              // because those parsers check names against preds.
		              if (!(domains isDefinedAt s)) throw new Exception("Domain "+s+" has not been loaded")
		              preds=domains(s) 
				      s})~
		               // (:objects
			       //	 ca - crane
			       //	 r1 - robot
			       //	 pil - pallet
		               //             l1-1 - location)
		       	       objects~
			// (:init (adjacent l2-1 l1-1)
			//	(attached p1 l1-1)
			//	(belong k1 l1-1)
			//	(empty k1)
			//	(at r1 l1-1)
			//	(unloaded r1)
			//	(occupied l1-2)
			//	(in c1 p1)
			//	(destin p1 l2-2))
				init~
			// (:goal (and	(in c1 p2)
			//		(in c2 p1)))	)
				        ("(" ~> ":goal" ~> formula <~ ")") <~")" ^^ {
		     case 	n~d~objs~i~g 
		     	   => (n,d,objs.toSet,i,g)
		}

	/**
	 * This pattern also matches an empty name.
	 */
	lazy val name:Parser[String]="""[a-z0-9-]*""".r

	//(at ?r ?l)
	lazy val pred_def:PackratParser[Operator] = ("(" ~> name ~ rep(param) <~ ")") ^^ {
			// Each declared predicate gets one trailing IntSort argument for the world index,
			// after its parameters; (at ?r ?l) becomes a three-argument operator.
			case n~ps => val newOp = new Operator(FG,n,Arity((ps map {x=>Signature.ISort}):::List(IntSort),Signature.OSort)) 
				preds = newOp :: preds
					newOp
			}

	lazy val param:Parser[String]="?"~>"""[a-z0-9]+""".r

    lazy val action:PackratParser[Action] =("(" ~> ":action" ~> name ~ 
                                  (":parameters" ~> "(" ~> rep(param_as_var) <~ ")") ~ action_pre.? ~ action_eff
					<~ ")") ^^ {
		  case n~params~pre~eff =>
		    // The action name is also registered as a predicate with the same extra index
		    // argument.
		    preds = (new Operator(FG,n,Arity((params map {x=>Signature.ISort}):::List(IntSort),Signature.OSort))) :: preds
			Action(Atom(n,params:::List(worldIndex)),pre,eff)
	}
	
	lazy val action_pre:PackratParser[Formula] = (":precondition" ~> formula) 

	/**
	 * Effects are shifted to the next world: every occurrence of the index i becomes i+1, so an
	 * action at i fixes the state at i+1.
	 */
	lazy val action_eff:PackratParser[Formula] = (":effect" ~>  formula 
		                           ^^ {f=>Subst(worldIndex -> iSucc)(f)})

	// A type after "-" is skipped: every object gets the sort ISort.
	lazy val objects:Parser[List[SymConst]] = ("(" ~> ":objects" ~> rep1(obj_name <~ ("-" ~ obj_name).?) <~ ")") ^^ {
		xs => val res=xs map {x=>FGConst(x,Signature.ISort)}
		      objectsList=res
		      res
	}

    // An empty :init list throws, because reduceLeft needs at least one element.
    lazy val init:Parser[Formula] = ("(" ~> ":init" ~> rep(gnd_atom_checked) <~ ")")  ^^ {xs=>xs.reduceLeft(And(_,_))}

	// formulas
              lazy val formula:PackratParser[Formula] = ( atomic_formula | not_formula |  and_formula | or_formula

                                )
		lazy val not_formula:PackratParser[Formula] = ( "(" ~> "not" ~> formula <~ ")"  ^^ {
			   f =>  Neg(f)
		    })

		// Conjuncts nest to the left: (and a b c) becomes And(And(a,b),c).
		lazy val and_formula:PackratParser[Formula] = ("(" ~> "and" ~> rep1(formula) <~ ")" ^^ {
			   xs =>  xs.reduceLeft( (x:Formula,y:Formula) => And(x,y) )
		    })

		lazy val or_formula:PackratParser[Formula] =  ("(" ~> "or" ~> rep1(formula) <~ ")" ^^ {
			  xs => xs.reduceLeft( (x:Formula,y:Formula)=>Or(x,y) )
		     })

		lazy val atomic_formula:Parser[Atom] =  ("(" ~> name ~ rep(param_as_var | gnd_term) <~ ")" ^^ {
			case name~args 
				=> (preds find {_.name == name}) match {
					case Some(_) =>
					case None => throw SyntaxError(name+" not found in domain definitions")
				}
				// Every atom in a formula carries the world index i as its last argument, which
				// later substitutions rewrite.
				Atom(name,args:::List(worldIndex))
		})
		lazy val gnd_atom_checked:PackratParser[Formula] =  ("(" ~> name ~ rep(obj_name) <~ ")" ^^ {
                        case pred~args =>
							val opOpt=preds find {_.name == pred}
                            // Constants are looked up in objectsList, so :objects must be parsed
                            // before :init.
                            val argsOpt=args map {c=>objectsList find { case Const(op) => op.name == c }}

                            (opOpt,argsOpt) match {
                            	case (Some(op),l) if (l forall { c=>c != None})
                            				=> Atom(op.name,(l map {_.get}):::List(DomElemInt(0)))
                            	case (None,_)  =>
                    				throw SyntaxError("Undefined predicate "+pred)
                            	case _	=>
		                    	throw SyntaxError("Undefined constant")
                            }

		})

                lazy val param_as_var:PackratParser[Var] = "?"~>"""[a-z0-9]+""".r  ^^ {
        case x => GenVar(x)
        }

	// An object name may hold hyphens (l1-1), but not begin with one.
	lazy val obj_name:Parser[String]="""[a-z0-9][a-z0-9-]*""".r

	// An object of the problem as an argument, as in a ground goal.
	lazy val gnd_term:Parser[Term] = obj_name ^^ {c=>(objectsList find { case Const(op) => op.name == c }) getOrElse {throw SyntaxError("Undefined constant "+c)}}

}

object STRIPSParser {
    	
    /**
     * Parses the STRIPS domain files and a problem file
     */
	def parseSTRIPSFile(domainFiles: List[String], probFile: String) = {
		// map of domain names associated with action definitions 
		var actionMap= Map[String,List[Action]]()
		// map of domain names associated with predicate declarations
		val domains=(domainFiles map { fName => 
		    	// Each domain file gets its own parser, so predicate lists from different domains
		    	// never mix.
		    	val parser = new STRIPSParser(Map())
		    	val reader = new FileReader(fName)
		    	val (name,ops,actions)=try parser.parseAll(parser.dom_define,reader).get finally reader.close()
		    	actionMap+= (name->actions)
		    	(name,ops)
		}) .toMap

		// problem name, domain name, problem objects, initial state, goal
		val probParser=new STRIPSParser(domains)
		val reader=new FileReader(probFile)
		val (probName,domain,objects,init,goal)=try probParser.parseAll(probParser.prob_define,reader).get finally reader.close()
		val actions=actionMap(domain)
		val axioms=(actions map {_.asFormula}) ::: (actions flatMap {a=>frameAxioms(a,domains(domain))}) :::
		           actionsAtomic(actions) ::: List(init)
		(axioms,goal)
	}

	/**
	 * Arguments: one or more domain files, then the problem file. Prints each axiom, then the goal.
	 */
	def main(args: Array[String]): Unit = {
		val (axioms,goal)=parseSTRIPSFile(args.init.toList,args.last)
		axioms foreach println
		println("goal: "+goal)
	}
                        
    /**
     * since we are creating a transition system, we add an extra time 
     * argument to the predicates
     */
    def addWorldToPreds(preds: List[Operator]): List[Operator] = (preds withFilter {p=>p.arity.resSort==Signature.OSort} map 
    	 { p => new Operator(p.kind,p.name,Arity(p.arity.argsSorts:::List(IntSort),p.arity.resSort)) })
	
    /**
     * encoding of the frame axiom for a specific action
     */
    def frameAxioms(action: Action, preds: List[Operator]): List[Formula] = ( 
    	preds 
       withFilter {p=>(!action.eff.operators(p))}) map 
       { p =>
         // The world index is the action's own index i.
         val pAtom = Atom(p.name,(p.arity.argsSorts.init map {s=>GenVar("X",s).freshVar}):::List(action.predAtom.args.last))
         // Shifts only the last argument, the world index, from v to v+1.
         val pAtomSucc = pAtom.args.last match {
           case v: Var => Subst(v -> Sum(v,DomElemInt(1)))(pAtom)
         }
         Implies(And(pAtom,action.predAtom),pAtomSucc).closure(Forall)
         }  
    

   /**
    * encoding of the constraints that every atom changes 
    * at most once in the current interval
    */
   def actionsAtomic(actions: List[Action]) = {
   	 val i=AbstVar("I",IntSort)
     val res=(actions combinations 2 withFilter {case List(a1,a2)=>true case _=>false} 
   	 map {case List(a1,a2)=> Neg(And(a1.freshAtomWIndex(i),a2.freshAtomWIndex(i))).closure(Forall) }).toList
     actions foreach { a => 
     	val a1=a.freshAtomWIndex(i)
     	val a2=a.freshAtomWIndex(i)
     	(a1.vars zip a2.vars)
     	} 
     res
   	}
                        
}
