// Stand-in for the Google+ API client (no served version has Plus.builder(transport,
// jsonFactory)): a sign-in/profile service, so it reaches no server and gives an
// empty profile.
package com.google.api.services.plus;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.plus.model.Person;

import java.io.IOException;

public class Plus {
	public static Builder builder(HttpTransport transport, JsonFactory jsonFactory) {
		return new Builder();
	}

	public People people() {
		return new People();
	}

	public static class Builder {
		public Builder setApplicationName(String applicationName) {
			return this;
		}

		public Builder setHttpRequestInitializer(HttpRequestInitializer initializer) {
			return this;
		}

		public Plus build() {
			return new Plus();
		}
	}

	public static class People {
		public Get get(String userId) {
			return new Get();
		}

		public static class Get {
			public Person execute() throws IOException {
				return new Person();
			}
		}
	}
}
