;; A robot moves between adjacent rooms and paints the room it is in.
(define (domain rooms)
  (:predicates (adjacent ?from ?to)
               (at ?r ?l)
               (painted ?l))
  (:action move
    :parameters (?r ?from ?to)
    :precondition (and (at ?r ?from) (adjacent ?from ?to))
    :effect (and (at ?r ?to) (not (at ?r ?from))))
  (:action paint
    :parameters (?r ?l)
    :effect (painted ?l)))
