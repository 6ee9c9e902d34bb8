/*
 * Serializable holder for filter choices: lists of languages and countries as strings, and ages
 * and genders as integers.
 */
package com.dalnolin.postcard._main.filter.model;

import java.io.Serializable;
import java.util.List;

public class FilterCriteria implements Serializable {
    public List<String> f_langs;
    public List<String> f_countrys;
    public List<Integer> f_ages;
    public List<Integer> f_genders;

    private static final long serialVersionUID = 3151518076775800035L;

} /* end class */
