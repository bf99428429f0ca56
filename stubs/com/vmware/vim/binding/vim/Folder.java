/*
 * Stand-in for the host's Folder type: the provider only needs its simple name, which names the
 * type it serves.
 */
package com.vmware.vim.binding.vim;

public interface Folder {
}
