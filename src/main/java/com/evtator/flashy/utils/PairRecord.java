package com.evtator.flashy.utils;

/**
 * Two values kept together, such as the name and value of one device information row.
 */
public record PairRecord<A, B>(A first, B second) {
}
