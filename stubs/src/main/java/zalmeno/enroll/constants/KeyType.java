// Stand-in for the enrolment library's key areas of a card.
package zalmeno.enroll.constants;

/**
 * Key area on the card: CNS authentication, other authentication, digital signature.
 */
public enum KeyType {
    CNS, AUTH, DS
}
