/*
 * Returns one static MemJndiContext for every request and ignores the environment, so all initial
 * contexts in the class loader share one context instance.
 */
package com.alvetia.extend.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class MemJndiContextFactory implements InitialContextFactory {

    private static final MemJndiContext INITIAL_CONTEXT = new MemJndiContext();

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return INITIAL_CONTEXT;
    }
}
