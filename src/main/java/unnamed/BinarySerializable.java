/*
 * Lets an implementing object write its own binary form to a DataOutputStream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public interface BinarySerializable {
  void writeTo(DataOutputStream output) throws IOException;
}
