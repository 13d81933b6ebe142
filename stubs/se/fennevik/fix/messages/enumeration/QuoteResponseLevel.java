/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: a FIX
 * enumeration, with the values the engine and BenchMark name. It travels as its ordinal.
 */
package se.fennevik.fix.messages.enumeration;

public enum QuoteResponseLevel {
	AcknowledgeAllQuotes
}
