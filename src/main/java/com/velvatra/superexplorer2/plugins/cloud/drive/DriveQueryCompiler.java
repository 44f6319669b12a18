/*
 * Compiles search names into a Drive query: each name becomes a "title contains" clause on a
 * single-quoted value, alternatives are joined with "or", and negations are added as "and not"
 * clauses.
 */
package com.velvatra.superexplorer2.plugins.cloud.drive;

import com.velvatra.superexplorer2.panel.search.QueryCompiler;

public class DriveQueryCompiler extends QueryCompiler{

    @Override
    protected String getAnyWildcard(){
        // An empty wildcard suffices because "contains" already matches text around the name.
        return "";
    }

    @Override
    protected String getOneWildcard(){
        return "";
    }

    @Override
    protected void appendOR(StringBuilder b, String name, boolean more){
        b.append("title contains '")
            .append(quote(name))
            .append("'");
        
        // Without the caller's flag, a trailing " or " would remain after the last name.
        if(more){
            b.append(" or ");
        }
    }

    @Override
    protected void appendNegation(StringBuilder b, String name){
        // Terms are joined with "and", as Drive queries need
        if(b.length() > 0){
            b.append(" and ");
        }
        b.append("not title contains '")
            .append(quote(name))
            .append("'");
    }

    /** Drive query values escape backslash and quote with a backslash. */
    private static String quote(String name){
        // Backslashes are doubled first so the escape added for a quote is not doubled again;
        // O'Brien becomes O\'Brien.
        return name.replace("\\", "\\\\").replace("'", "\\'");
    }
    
}
