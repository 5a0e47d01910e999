/*
 * Checks how AwsCredentials.createAwsCredentials accepts or refuses credential JSON, and how
 * CredsExpander replaces "ref" entries with the contents of a JSON file. Each case is judged by
 * the object returned, its fields, or the type of exception thrown.
 */
package com.alnetro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsTest {
  @TempDir
  File dir;

  @Test
  void accepted() throws Exception {
    // The upper-case access key id is read, so key names match regardless of case. With both keys
    // present the type stays ACCESS_KEY, role_arn is still kept, and an absent session token reads
    // as null.
    AwsCredentials keys = AwsCredentials.createAwsCredentials(
        "{\"AWS_ACCESS_KEY_ID\":\"AK\",\"aws_secret_access_key\":\"SK\",\"role_arn\":\"R\"}", false, false);
    assertEquals(AwsCredentials.Type.ACCESS_KEY, keys.getType());
    assertEquals("AK", keys.getAccessKeyId());
    assertEquals("R", keys.getRoleArn());
    assertNull(keys.getSessionToken());
    assertEquals(AwsCredentials.Type.ROLE_ARN, AwsCredentials.createAwsCredentials("{\"role_arn\":\"R\"}", true, false).getType());
    // An empty string, and an empty access key id beside other fields, both give null rather than
    // an error.
    assertNull(AwsCredentials.createAwsCredentials("", false, false));
    assertNull(AwsCredentials.createAwsCredentials("{\"aws_access_key_id\":\"\",\"region\":\"x\"}", false, false));
  }

  @Test
  void refused() {
    // One half of the key pair, or a web identity token alone, with a role or beside the keys,
    // each throws IllegalArgumentException; the JSON serves as the failure message.
    for (String creds : new String[] {
        "{\"aws_access_key_id\":\"AK\"}",
        "{\"aws_secret_access_key\":\"SK\"}",
        "{\"aws_web_identity_token\":\"T\"}",
        "{\"aws_web_identity_token\":\"T\",\"role_arn\":\"R\"}",
        "{\"aws_access_key_id\":\"AK\",\"aws_secret_access_key\":\"SK\",\"aws_web_identity_token\":\"T\"}"}) {
      assertThrows(IllegalArgumentException.class, () -> AwsCredentials.createAwsCredentials(creds, false, false), creds);
    }
    // With the second flag true a role alone is accepted, as shown above, but a key pair is
    // refused.
    assertThrows(IllegalArgumentException.class, () -> AwsCredentials.createAwsCredentials(
        "{\"aws_access_key_id\":\"AK\",\"aws_secret_access_key\":\"SK\"}", true, false));
    // A value that is an object rather than a string throws UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> AwsCredentials.createAwsCredentials("{\"a\":{}}", false, false));
  }

  @Test
  void secretsManagerKeysWin() throws Exception {
    String creds = "{\"secretsmanager_aws_access_key_id\":\"SMAK\",\"aws_access_key_id\":\"AK\",\"aws_secret_access_key\":\"SK\"}";
    // The third flag picks the secretsmanager_-prefixed key over the plain one.
    assertEquals("SMAK", AwsCredentials.createAwsCredentials(creds, false, true).getAccessKeyId());
    assertEquals("AK", AwsCredentials.createAwsCredentials(creds, false, false).getAccessKeyId());
  }

  @Test
  void fileRefs() throws Exception {
    File secret = new File(dir, "secret.json");
    Files.writeString(secret.toPath(), "{\"user\":\"u\",\"password\":\"p\"}");
    String ref = "{\"ref\":\"" + secret.getPath() + "\"}";
    CredsExpander expander = new CredsExpander("{}", "");
    String expanded = expander.resolveRefsIfAny(
        "{\"password\":\"old\",\"nested\":" + ref + ",\"list\":[" + ref + ",1],\"ref\":\"" + secret.getPath() + "\"}", "config");
    // Refs resolve at top level, inside an object and inside an array. The top-level ref's members
    // merge into the surrounding object, overwriting password "old" with "p", and the ref key
    // disappears. Both sides are parsed, so key order does not matter.
    assertEquals(JsonParser.parseString("{\"password\":\"p\",\"user\":\"u\",\"nested\":{\"user\":\"u\",\"password\":\"p\"},"
        + "\"list\":[{\"user\":\"u\",\"password\":\"p\"},1]}"), JsonParser.parseString(expanded));
    // JSON with no ref anywhere gives null.
    assertNull(expander.resolveRefsIfAny("{\"a\":{\"b\":[1]}}", "config"));
    RuntimeException e = assertThrows(RuntimeException.class, () -> expander.resolveRefsIfAny(
        "{\"ref\":\"arn:aws:iam::123456789012:role/reader\"}", "credentials"));
    // A ref that is not a file path fails with this message.
    assertTrue(e.getMessage().contains("cannot find secret arn"));
  }
}
