package com.ixveren.myav;

/**
 * The object a ResultCallback reports on. It carries nothing of its own: an implementer that
 * needs more checks the source's class, and the four int arguments of onResult carry the values.
 */
public class ResultSource {

}
