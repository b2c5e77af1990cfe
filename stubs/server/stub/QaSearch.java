/* Stand-in server, Q&A app: the subject tree (subjects.html) and feedback (feedback.html). */
package stub;

public class QaSearch {

    static void register() throws Exception {
    }
}
