/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.jalvilio.views.selectdiscipline;

public class UISelectDisciplineActivity {

}
