/*
 * Maps array resource names to fixed int ids with no logic. There are sixteen constants in
 * alphabetical order, running without gaps from 2130903040 to 2130903055, in a range apart from
 * the animation, menu and drawable ids in this package.
 */
package ak.im.res;

public final class ArrayRes {
        public static final int branch_integer_array = 2130903040;
        public static final int branch_string_array = 2130903041;
        public static final int country_code_list = 2130903042;
        public static final int lunar_first_of_month = 2130903043;
        public static final int lunar_str = 2130903044;
        public static final int month_string_array = 2130903045;
        public static final int refresh_color = 2130903046;
        public static final int solar_festival = 2130903047;
        public static final int solar_term = 2130903048;
        public static final int special_festivals = 2130903049;
        public static final int tradition_festival = 2130903050;
        public static final int trunk_integer_array = 2130903051;
        public static final int trunk_string_array = 2130903052;
        public static final int week_day = 2130903053;
        public static final int week_string_array = 2130903054;
        /**
         * year_view_week_string_array, the sixteenth name, takes the highest value, 2130903040
         * plus 15.
         */
        public static final int year_view_week_string_array = 2130903055;
}
