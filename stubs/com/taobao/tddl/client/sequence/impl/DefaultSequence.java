/*
 * Stand-in for TDDL's table sequence, which no package registry serves. It works on the
 * sys_sequence(name, value) table: each nextValue() takes the named row's value and raises it by
 * one, in a transaction that locks the row, so concurrent callers never get the same value.
 */
package com.taobao.tddl.client.sequence.impl;

import com.taobao.tddl.client.sequence.Sequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DefaultSequence implements Sequence {

    private DataSource dataSource;

    private String name;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long nextValue() {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try (PreparedStatement select = conn.prepareStatement("select value from sys_sequence where name = ? for update");
                 PreparedStatement update = conn.prepareStatement("update sys_sequence set value = ? where name = ?")) {
                select.setString(1, name);
                long value;
                try (ResultSet rs = select.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalStateException("No sequence row named " + name);
                    }
                    value = rs.getLong(1);
                }
                update.setLong(1, value + 1);
                update.setString(2, name);
                update.executeUpdate();
                conn.commit();
                return value;
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Sequence " + name + " failed", e);
        }
    }
}
