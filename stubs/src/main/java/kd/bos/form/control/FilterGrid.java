// Stand-in for the platform's filter grid: holds the entity it filters and the condition entered.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition condition = new FilterCondition();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /** The grid's state as the platform hands it out. */
    public static class FilterGridState {
        private final FilterCondition condition;

        public FilterGridState(FilterCondition condition) {
            this.condition = condition;
        }

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
