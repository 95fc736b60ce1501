/*
 * Stand-in for TDDL's sequence interface, which no package registry serves. Only the member that
 * com.alvetia.extend.sequence.DefaultAlvetiaSequence calls is here.
 */
package com.taobao.tddl.client.sequence;

public interface Sequence {

    /**
     * @return the next value of the sequence
     */
    long nextValue();
}
