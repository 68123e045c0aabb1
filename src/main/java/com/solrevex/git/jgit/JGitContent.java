/*
 * Holds one entry of a Git tree listing as an immutable value: its name, parent, path, size, type
 * and commit. Callers obtain a mutable builder from builder(), set any fields through chained
 * calls, and call build() to freeze them into a new instance. Fields never set stay null. Equality
 * and hashing cover all six fields, so two separately built entries with the same values compare
 * equal.
 */
package com.solrevex.git.jgit;

import com.solrevex.git.GitCommit;
import com.solrevex.git.GitContent;
import com.solrevex.git.GitContentType;

import java.util.Objects;

/**
 * JGit implementation of {@link GitContent}
 * 
 */
class JGitContent implements GitContent {

	private final String name;

	private final String parent;

	private final String path;

	/**
	 * Boxed so that an entry built without a size, such as a folder, reports null rather than
	 * zero.
	 */
	private final Long size;

	private final GitContentType type;

	private final GitCommit commit;

	/**
	 * Every field starts as null, and each setter returns this builder so calls can be chained.
	 */
	static class GitContentBuilder {

		private String name;

		private String parent;

		private String path;

		private Long size;

		private GitContentType type;

		private GitCommit commit;

		public GitContentBuilder name(String name) {
			this.name = name;
			return this;
		}

		public GitContentBuilder parent(String parent) {
			this.parent = parent;
			return this;
		}

		public GitContentBuilder path(String path) {
			this.path = path;
			return this;
		}

		public GitContentBuilder size(Long size) {
			this.size = size;
			return this;
		}

		public GitContentBuilder type(GitContentType type) {
			this.type = type;
			return this;
		}

		public GitContentBuilder commit(GitCommit commit) {
			this.commit = commit;
			return this;
		}

		/**
		 * Builds a GitContent from the provided inputs
		 */
		public GitContent build() {
			// Copies the current values into a new instance, so setter calls made after build()
			// leave earlier results unchanged and a second build() gives an equal but separate
			// object.
			return new JGitContent(name, parent, path, size, type, commit);
		}

		@Override
		public String toString() {
			return "GitContent.GitContentBuilder(name=" + this.name + ", parent=" + this.parent + ", path=" + this.path
					+ ", size=" + this.size + ", type=" + this.type + ", commit=" + this.commit + ")";
		}
	}

	public JGitContent(String name, String parent, String path, Long size, GitContentType type, GitCommit commit) {
		this.name = name;
		this.parent = parent;
		this.path = path;
		this.size = size;
		this.type = type;
		this.commit = commit;
	}

	public static GitContentBuilder builder() {
		return new GitContentBuilder();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getParent() {
		return parent;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public Long getSize() {
		return size;
	}

	@Override
	public GitContentType getType() {
		return type;
	}

	@Override
	public GitCommit getCommit() {
		return commit;
	}

	@Override
	public String toString() {
		return "GitContent{" + "name='" + name + '\'' + ", parent='" + parent + '\'' + ", path='" + path + '\''
				+ ", size=" + size + ", type=" + type + ", commit=" + commit + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing exact classes keeps equals symmetric: a subclass instance never equals this
		// class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		JGitContent that = (JGitContent) o;
		// Objects.equals treats two null fields as equal; type alone is compared by reference.
		return Objects.equals(getName(), that.getName()) && Objects.equals(getParent(), that.getParent())
				&& Objects.equals(getPath(), that.getPath()) && Objects.equals(getSize(), that.getSize())
				&& getType() == that.getType() && Objects.equals(getCommit(), that.getCommit());
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal entries give equal hashes.
		return Objects.hash(getName(), getParent(), getPath(), getSize(), getType(), getCommit());
	}
}
