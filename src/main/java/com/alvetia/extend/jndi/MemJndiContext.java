/*
 * Serves as an in-memory JNDI naming context in which names map to objects in one
 * ConcurrentHashMap. Name arguments are turned into their string form, so both overloads of each
 * method share one entry. Names are flat keys, with no subcontexts or name parsing. Only lookup,
 * bind, unbind and close do anything; every other Context method throws
 * OperationNotSupportedException.
 */
package com.alvetia.extend.jndi;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * <p>MemJndiContext 内存JNDI上下文</p>
 * <p>Bindings live in one map held by this instance; bind, lookup and unbind are supported, the
 * other operations throw OperationNotSupportedException.</p>
 */
public class MemJndiContext implements Context {

    /**
     * Keyed by the full name string. ConcurrentHashMap lets threads bind and look up at the same
     * time. It rejects null keys and values, so binding a null object throws NullPointerException
     * instead of storing it.
     */
    private final Map<String, Object> bindings = new ConcurrentHashMap<String, Object>();

    @Override
    public Object lookup(Name name) throws NamingException {
        // Name.toString gives the string form, so a Name and the same name written as a string
        // reach the same binding.
        return lookup(name.toString());
    }

    @Override
    public Object lookup(String name) throws NamingException {
        // Null can never be stored, so a null from get always means the name is unbound.
        Object obj = bindings.get(name);
        if (obj == null) {
            throw new NameNotFoundException(name);
        }
        return obj;
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        // putIfAbsent checks and stores in one atomic step, so two threads binding the same name
        // cannot both succeed. The later one gets NameAlreadyBoundException, and the first object
        // stays bound.
        if (bindings.putIfAbsent(name, obj) != null) {
            throw new NameAlreadyBoundException(name);
        }
    }

    @Override
    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    @Override
    public void unbind(String name) throws NamingException {
        // Unbinding a name that is not bound does nothing and throws nothing.
        bindings.remove(name);
    }

    /**
     * The context is shared by every InitialContext, so closing one keeps the bindings.
     */
    @Override
    public void close() throws NamingException {
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        // Rebinding is refused, so a name must be unbound before it can be bound to another
        // object.
        throw new OperationNotSupportedException();
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        // Listing is not supported, so bound names cannot be enumerated; callers must know each
        // name.
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // No environment is held: adding, removing and reading environment properties all throw.
        throw new OperationNotSupportedException();
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException();
    }
}
