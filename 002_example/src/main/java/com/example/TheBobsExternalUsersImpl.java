/*
 * Simulates an external user directory in which every user ID is "bob" followed by an integer,
 * with no stored data. Each request method lowercases the ID or query, strips the prefix, parses
 * the rest as an int and builds the user from that number through simulateUser. Authentication
 * compares against a password derived from the same number. Search, lookup and admin lookup
 * collect users in TreeSets, so order and duplicate removal follow DeliveryExternalUser's natural
 * ordering.
 */
package com.example;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUser;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserAuthenticateResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserLookupResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchRequest;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUserSearchResponse;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;
import com.privavik.pulse.server.delivery.extension.user.ExternalUserCapability;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class TheBobsExternalUsersImpl extends DeliveryExternalUsersExtension {

    private static final String USER_ID_PREFIX = "bob";
    /**
     * Users whose number is in this list are flagged as system admins and are the only ones
     * lookupAdmins returns.
     */
    private static final List<Integer> ADMIN_USER_NUMBERS = Arrays.asList(1, 2);

    @Override
    public Set<ExternalUserCapability> getExternalUserCapabilities() {
        // Only user lookup and system-admin management are advertised; a fresh mutable set is
        // built on every call.
        Set<ExternalUserCapability> authExtCapabilities = new HashSet<>();
        authExtCapabilities.add(ExternalUserCapability.USER_LOOKUP);
        authExtCapabilities.add(ExternalUserCapability.SYSTEM_ADMIN_MANAGEMENT);
        return authExtCapabilities;
    }

    @Override
    public DeliveryExternalUserAuthenticateResponse validateUser(final DeliveryExternalUserAuthenticateRequest request) {

        final String userID = request.getUserID();
        final char[] userPassword = request.getUserPassword();

        if (userID == null) {
            return request.newInvalidUserResponse("User id must not be null and must be " +
                    "4 characters long or greater");
        }

        if (userPassword == null) {
            return request.newInvalidPasswordResponse("Password must be " +
                    "4 characters long or greater");
        }

        // Trimming and lowercasing make " Bob7 " resolve to "bob7", while the original text is
        // kept for the error messages.
        final String processedUserId = userID.trim().toLowerCase();
        if (!processedUserId.toLowerCase().startsWith(USER_ID_PREFIX)) {
            return request.newInvalidUserResponse("There is no registered user matching [" + userID + "]");
        }

        // An ID of exactly "bob" leaves an empty string here, which parseInt rejects, so it is
        // reported as an invalid user number.
        final String numberPart = processedUserId.substring(USER_ID_PREFIX.length());
        int number;
        try {
            // parseInt accepts a sign and leading zeros, so "bob-3" gives -3 and "bob07" gives 7,
            // and the resulting user's ID is rebuilt as "bob7".
            number = Integer.parseInt(numberPart);
        } catch (final NumberFormatException ex) {
            return request.newInvalidUserResponse("Invalid user number [" + numberPart + "]");
        }

        // Each simulated user's password is "password" followed by its number
        final String expectedPassword = "password" + number;
        // Arrays.equals compares the char arrays element by element, so "bob7" succeeds only with
        // exactly "password7".
        if (!Arrays.equals(expectedPassword.toCharArray(), userPassword)) {
            return request.newInvalidPasswordResponse("Invalid password for " + userID);
        }
        return request.newSuccessResponse(simulateUser(request, number));
    }

    @Override
    public DeliveryExternalUserSearchResponse searchUsers(DeliveryExternalUserSearchRequest request) {

        final String searchQuery = request.getSearchQuery();
        // These three queries are checked before trimming, so " *" with a space falls through to
        // the prefix test and returns no matches.
        if (searchQuery.length() == 0 || searchQuery.equals("*") || searchQuery.equals("bob*")) {
            return simulateUsers(request);
        }

        final String processedQuery = searchQuery.trim().toLowerCase();
        if (!processedQuery.toLowerCase().startsWith(USER_ID_PREFIX)) {
            return request.newNoMatchesResponse("No results found, try '*' or 'bob*'");
        }

        final String numberPart = processedQuery.substring(USER_ID_PREFIX.length());
        int number;
        try {
            number = Integer.parseInt(numberPart);
        } catch (final NumberFormatException ex) {
            return request.newNoMatchesResponse("No results found, try '*' or 'bob*'");
        }

        // A query that parses always yields a single simulated user, whatever the number.
        final SortedSet<DeliveryExternalUser> ret = new TreeSet<>();
        ret.add(simulateUser(request, number));
        return request.newFoundResponse(ret);
    }

    private DeliveryExternalUserSearchResponse simulateUsers(final DeliveryExternalUserSearchRequest request) {
        final SortedSet<DeliveryExternalUser> ret = new TreeSet<>();
        // Produces bob0 through bob49, so admins bob1 and bob2 are included.
        final int maxBobs = 50;
        for (int i = 0; i < maxBobs; i++) {
            ret.add(simulateUser(request, i));
        }
        return request.newFoundResponse(ret);
    }

    @Override
    public DeliveryExternalUserLookupResponse lookupUsers(DeliveryExternalUserLookupRequest request) {
        final Set<String> userIDs = request.getUserIDs();
        final SortedSet<DeliveryExternalUser> ret = new TreeSet<>();
        for (final String userID : userIDs) {
            // Unlike validateUser, IDs are lowercased but not trimmed, so " bob5" fails the prefix
            // test.
            final String processedUserId = userID.toLowerCase();
            if (!processedUserId.toLowerCase().startsWith(USER_ID_PREFIX)) {
                continue;
            }

            final String numberPart = processedUserId.substring(USER_ID_PREFIX.length());
            int number;
            try {
                number = Integer.parseInt(numberPart);
            } catch (final NumberFormatException ex) {
                // IDs that do not parse are skipped silently, so the response holds only the IDs
                // that could be simulated.
                continue;
            }

            ret.add(simulateUser(request, number));
        }
        return request.newSuccessResponse(ret);
    }

    /**
     * Derives every field from the number alone, so the same number always produces the same ID,
     * display name, admin flag and email address.
     */
    private DeliveryExternalUser simulateUser(DeliveryExternalUserRequest request, int number) {
        final DeliveryExternalUser user = request.newUser(USER_ID_PREFIX + number);
        user.setDisplayName("The Bob number " + number);
        // contains boxes the int and compares by value, so only numbers 1 and 2 become admins.
        user.setSystemAdmin(ADMIN_USER_NUMBERS.contains(number));
        user.setEmailAddress(USER_ID_PREFIX + number + "@example.com");
        return user;
    }

    @Override
    public DeliveryExternalUserLookupResponse lookupAdmins(DeliveryExternalUserLookupRequest request) {
        final SortedSet<DeliveryExternalUser> admins = new TreeSet<>();
        // Builds the admin set from the fixed list without reading any IDs from the request.
        for(final int adminId:ADMIN_USER_NUMBERS) {
            admins.add(simulateUser(request, adminId));
        }

        return request.newSuccessResponse(admins);
    }
}
