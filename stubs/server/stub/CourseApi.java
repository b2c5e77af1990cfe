/* Stand-in server, course app (com.Jalvilio): its routes, XML answers, state seeded from stubs/course-data.json. */
package stub;

public class CourseApi {

    static void register() throws Exception {
    }
}
