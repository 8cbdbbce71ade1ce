package eu.valvalin.r2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.SwingUtilities;

/** Waiting for the screens' workers and finding their components, for the tests that drive windows. */
public final class TestScreens {

  private TestScreens() {
  }

  /** Waits up to ten seconds for the condition, then lets the event thread finish what it has queued. */
  public static void await(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue(condition.getAsBoolean());
  }

  /** The first component below root, depth first, of the type that passes the test, or null. */
  @SuppressWarnings("unchecked")
  public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && test.test((T) c)) {
        return (T) c;
      }
      T found = c instanceof Container ? find((Container) c, type, test) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
